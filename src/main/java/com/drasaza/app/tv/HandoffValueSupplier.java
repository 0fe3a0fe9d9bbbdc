package com.drasaza.app.tv;

import functions.IptvZapFailureCallback;

public final class HandoffValueSupplier implements IptvZapFailureCallback {
    public final int mode;

    public HandoffValueSupplier(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object a() {
        // Every non-zero mode takes the empty result.
        switch (mode) {
            case 0:
                return PlaybackReturnHandoff.clearPending();
            default:
                return TvIptvTuneController.emptyResult();
        }
    }
}
