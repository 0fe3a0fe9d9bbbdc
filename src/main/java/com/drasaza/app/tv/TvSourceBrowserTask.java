package com.drasaza.app.tv;

/**
 * Runnable for deferred source browser steps on TvSourceBrowserController, picked by kind:
 * focusing the first or the selected source, hiding or showing the browser, refreshing the list,
 * or restoring focus.
 */
public final class TvSourceBrowserTask implements Runnable {
    public final int kind;
    public final TvSourceBrowserController controller;

    public TvSourceBrowserTask(TvSourceBrowserController tvSourceBrowserController, int kind) {
        this.kind = kind;
        this.controller = tvSourceBrowserController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                TvSourceBrowserController.focusFirstSource(this.controller);
                return;
            case 1:
                TvSourceBrowserController.focusSelectedSource(this.controller);
                return;
            case 2:
                TvSourceBrowserController.hideBrowser(this.controller);
                return;
            case 3:
                TvSourceBrowserController.showBrowser(this.controller);
                return;
            case 4:
                TvSourceBrowserController.refreshSourceList(this.controller);
                return;
            // Kind 5 and any value outside 0 to 4 restore browser focus, so an unknown kind does
            // not throw in this switch.
            default:
                TvSourceBrowserController.restoreBrowserFocus(this.controller);
                return;
        }
    }
}
