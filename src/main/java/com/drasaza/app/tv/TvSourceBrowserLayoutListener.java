package com.drasaza.app.tv;

import android.view.View;

/**
 * Layout change listener that forwards the changed view, with its new and old bounds, to
 * TvSourceBrowserController. The source list handler gets kind 0, and the detail pane handler gets
 * any other kind. All eight bounds pass through unchanged in the platform's left, top, right,
 * bottom order, so the handlers' parameters must keep that order.
 */
public final class TvSourceBrowserLayoutListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final TvSourceBrowserController controller;

    public TvSourceBrowserLayoutListener(TvSourceBrowserController tvSourceBrowserController, int kind) {
        this.kind = kind;
        this.controller = tvSourceBrowserController;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.kind) {
            case 0:
                TvSourceBrowserController.onSourceListLayoutChanged(this.controller, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                return;
            default:
                TvSourceBrowserController.onDetailPaneLayoutChanged(this.controller, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                return;
        }
    }
}
