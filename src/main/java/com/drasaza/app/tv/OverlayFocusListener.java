package com.drasaza.app.tv;

import android.view.View;

public final class OverlayFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final Object context;

    public OverlayFocusListener(Object context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Modes other than 0 and 1 go to the scrubber, so their context must be a
        // TvSeekScrubController.
        switch (mode) {
            case 0:
                PlaylistAdapter.EpisodeViewHolder.onRowFocusChanged((PlaylistAdapter.EpisodeViewHolder)this.context, v, hasFocus);
                return;
            case 1:
                TvIptvGuideOverlayBuilder.onGuideFocusChanged((TvIptvGuideOverlayBuilder)this.context, v, hasFocus);
                return;
            default:
                TvSeekScrubController.onScrubberFocusChanged((TvSeekScrubController)this.context, v, hasFocus);
                return;
        }
    }
}
