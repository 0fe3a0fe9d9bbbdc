package com.drasaza.app.tv;

import functions.OneArgFunction;

public final class SubtitleSourcesIndexCallback implements OneArgFunction {
    public final int mode;
    public final TvSubtitleSourcesController context;

    public SubtitleSourcesIndexCallback(TvSubtitleSourcesController context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final Object invoke(Object value) {
        int mode = this.mode;
        // The value is unboxed before the switch, so a null or non-Integer argument fails in every
        // mode.
        int index = ((Integer)value).intValue();
        switch (mode) {
            case 0:
                return TvSubtitleSourcesController.onSourceRowClicked(this.context, index);
            default:
                return TvSubtitleSourcesController.onSourceRowFocused(this.context, index);
        }
    }
}
