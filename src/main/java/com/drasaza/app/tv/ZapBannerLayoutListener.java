/*
 * Passes a view's layout change, with new and old bounds in Android's order, to an instance method
 * of the captured zap banner controller.
 */
package com.drasaza.app.tv;

import android.view.View;

public final class ZapBannerLayoutListener implements View.OnLayoutChangeListener {

    /**
     * 0 selects onZapBannerLayoutChanged, and every other value selects
     * onZapBannerDockedLayoutChanged.
     */
    public final int kind;
    public final TvIptvZapBannerController controller;

    public ZapBannerLayoutListener(final TvIptvZapBannerController controller,
            final int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void onLayoutChange(final View view, final int left, final int top, final int right,
            final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        switch (this.kind) {
            default:
                // These are instance calls on the controller, so a null controller throws
                // NullPointerException when a layout change arrives.
                this.controller.onZapBannerDockedLayoutChanged(view, left,
                        top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                break;
            case 0:
                this.controller.onZapBannerLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                break;
        }
    }
}
