package com.drasaza.app.tv;

import android.view.View;

public final class ChannelFocusListener implements View.OnFocusChangeListener {
    public final int mode;

    public ChannelFocusListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // No context is stored, so the handlers get only the view; modes outside 0 to 2 all go to
        // the list-picker handler.
        switch (mode) {
            case 0:
                TorboxTvPlayerActivity.ChannelSearchAdapter.ChannelViewHolder.onChannelFocusChanged(v, hasFocus);
                return;
            case 1:
                IptvCategoryAdapter.onCategoryFocusChanged(v, hasFocus);
                return;
            case 2:
                IptvChannelAdapter.onChannelFocusChanged(v, hasFocus);
                return;
            default:
                IptvListPickerAdapter.onItemFocusChanged(v, hasFocus);
                return;
        }
    }
}
