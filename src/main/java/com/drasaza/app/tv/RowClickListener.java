package com.drasaza.app.tv;

import android.view.View;

public final class RowClickListener implements View.OnClickListener {
    public final int mode;
    public final Object adapter;
    /**
     * This slot holds the clicked row's item in every mode, such as a category String in mode 1.
     */
    public final Object stremioGuide;

    public RowClickListener(Object adapter, Object stremioGuide, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.stremioGuide = stremioGuide;
    }

    @Override
    public final void onClick(View v) {
        // The default branch covers the guide adapter, so any unlisted mode casts to
        // StremioTvGuideAdapter.
        switch (mode) {
            case 0:
                UnifiedMenuController.onRailItemClicked((UnifiedMenuController)this.adapter, (UnifiedMenuController.RailItem)this.stremioGuide, v);
                return;
            case 1:
                IptvCategoryAdapter.onCategoryClicked((IptvCategoryAdapter)this.adapter, (String)this.stremioGuide, v);
                return;
            case 2:
                IptvChannelAdapter.onChannelClicked((IptvChannelAdapter)this.adapter, (IptvChannelEntry)this.stremioGuide, v);
                return;
            default:
                StremioTvGuideAdapter.onChannelClicked((StremioTvGuideAdapter)this.adapter, (StremioTvGuideChannel)this.stremioGuide, v);
                return;
        }
    }
}
