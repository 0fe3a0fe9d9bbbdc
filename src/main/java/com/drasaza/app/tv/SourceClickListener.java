package com.drasaza.app.tv;

import android.view.View;

import functions.IptvZapFailureCallback;

public final class SourceClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * The callback itself is not called here; each handler receives it and decides when to call
     * a().
     */
    public final IptvZapFailureCallback callback;

    public SourceClickListener(IptvZapFailureCallback callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void onClick(View v) {
        // Mode 3 and any unlisted number act as retry.
        switch (mode) {
            case 0:
                PlaylistAdapter.EpisodeViewHolder.invokeOnClick(this.callback, v);
                return;
            case 1:
                TvSourceBrowserController.onOpenClicked(this.callback, v);
                return;
            case 2:
                TvSourceBrowserController.onBackClicked(this.callback, v);
                return;
            default:
                TvSourceBrowserController.onRetryClicked(this.callback, v);
                return;
        }
    }
}
