package com.drasaza.app.tv;

import functions.IptvZapFailureCallback;

public final class ControllerValueSupplier implements IptvZapFailureCallback {
    public final int mode;
    public final Object context;
    /**
     * Fixed at construction, so each supplier always reports the same number; a newer value needs
     * a new instance.
     */
    public final int attemptSequence;

    public ControllerValueSupplier(Object context, int attemptSequence, int mode) {
        this.mode = mode;
        this.context = context;
        this.attemptSequence = attemptSequence;
    }

    @Override
    public final Object a() {
        // Mode 3 and any other unlisted number select a unified menu tab.
        switch (mode) {
            case 0:
                return TvPlaybackStartController.startAt((TvPlaybackStartController)this.context, this.attemptSequence);
            case 1:
                return TvSourceBrowserController.openSourceAt((TvSourceBrowserController)this.context, this.attemptSequence);
            case 2:
                return TvSubtitleController.selectTrackAt((TvSubtitleController)this.context, this.attemptSequence);
            default:
                return UnifiedMenuController.selectTab((UnifiedMenuController)this.context, this.attemptSequence);
        }
    }
}
