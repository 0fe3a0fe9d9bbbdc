package com.drasaza.app.tv;

/**
 * Runnable that performs one deferred guide action on TvIptvGuideController, picked by kind. The
 * actions are scrolling to and focusing the current row, trimming the zap window on hide, hiding
 * the overlay, a delayed scroll to the current row, and focusing the search box or the list
 * through the requestIptvBrowse helper class.
 */
public final class IptvGuideTask implements Runnable {
    public final int kind;
    public final TvIptvGuideController controller;

    public IptvGuideTask(TvIptvGuideController tvIptvGuideController, int kind) {
        this.kind = kind;
        this.controller = tvIptvGuideController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                TvIptvGuideController.scrollAndFocusCurrentRow(this.controller);
                return;
            case 1:
                TvIptvGuideController.trimHiddenZapWindowOnHide(this.controller);
                return;
            case 2:
                TvIptvGuideController.hideGuideOverlay(this.controller);
                return;
            case 3:
                TvIptvGuideController.scrollToCurrentAndFocusDelayed(this.controller);
                return;
            case 4:
                TvIptvGuideController$requestIptvBrowse$1.focusIptvGuideSearch(this.controller);
                return;
            // Kind 5 and any unlisted value focus the guide list.
            default:
                TvIptvGuideController$requestIptvBrowse$1.focusIptvGuideList(this.controller);
                return;
        }
    }
}
