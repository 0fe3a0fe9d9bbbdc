/*
 * Implements z2.a_2 with an a() that returns invokeRegistryListener's result for kind 0 or
 * readEngineEnabledFlag's result for any other kind. The value is recomputed on every call to a().
 */
package com.drasaza.app.tv;

public final class RecordingActionSupplier implements z2.a_2 {
    public final int kind;
    public final TvIptvRecordingActionsController controller;

    public RecordingActionSupplier(final TvIptvRecordingActionsController controller,
            final int n) {
        this.kind = n;
        this.controller = controller;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            default:
                return TvIptvRecordingActionsController.readEngineEnabledFlag(this.controller);
            case 0:
                return TvIptvRecordingActionsController.invokeRegistryListener(this.controller);
        }
    }
}
