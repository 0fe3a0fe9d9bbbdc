package com.drasaza.app.tv;

import android.view.View;

public final class ZapBannerLayoutListener implements View.OnLayoutChangeListener {

    public final int kind;
    public final TvIptvZapBannerController controller;

    public ZapBannerLayoutListener(final TvIptvZapBannerController controller,
            final int n) {
        this.kind = n;
        this.controller = controller;
    }

    @Override
    public final void onLayoutChange(final View view, final int n, final int n2, final int n3,
            final int n4, final int n5, final int n6, final int n7, final int n8) {
        switch (this.kind) {
            default:
                this.controller.onZapBannerDockedLayoutChanged(view, n,
                        n2, n3, n4, n5, n6, n7, n8);
                break;
            case 0:
                this.controller.onZapBannerLayoutChanged(view, n, n2, n3, n4, n5, n6, n7, n8);
                break;
        }
    }
}
