package com.drasaza.app.tv;

import android.view.View;

public final class ControlClickListener implements View.OnClickListener {
    public final int mode;
    public final Object context;

    public ControlClickListener(Object context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        // Unlisted modes land on the unified menu close handler.
        switch (mode) {
            case 0:
                TorboxTvPlayerActivity.ChannelSearchAdapter.ChannelViewHolder.onChannelClicked((TorboxTvPlayerActivity.ChannelSearchAdapter.ChannelViewHolder)this.context, v);
                return;
            case 1:
                // Mode 1 holds a plain Runnable, which is handed to the activity along with the
                // view rather than run here.
                TorboxTvPlayerActivity.runOnClick(v, (Runnable)this.context);
                return;
            case 2:
                TorboxTvPlayerActivity.onSearchResultClicked((TorboxSearchResultRunnable)this.context, v);
                return;
            case 3:
                TvIptvGuideOverlayBuilder.onGuideEntryClicked((IptvGuideOverlaySupplier)this.context, v);
                return;
            case 4:
                TvSourceSwitchController.onSwitchClicked((TvSourceSwitchController)this.context, v);
                return;
            case 5:
                TvStremioTvGuideController.onCloseClicked((TvStremioTvGuideController)this.context, v);
                return;
            default:
                UnifiedMenuController.onCloseClicked((UnifiedMenuController)this.context, v);
                return;
        }
    }
}
