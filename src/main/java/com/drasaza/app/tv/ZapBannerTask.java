/*
 * Runnable that calls hideZapBannerFromTask on the captured controller for kind 0, or
 * tickZapBanner for any other kind.
 */
package com.drasaza.app.tv;

public final class ZapBannerTask implements Runnable {
    public final int kind;
    public final TvIptvZapBannerController controller;

    public ZapBannerTask(final TvIptvZapBannerController controller,
            final int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                // The default covers every kind except 0, so a wrong kind value ticks the banner
                // instead of hiding it.
                this.controller.tickZapBanner();
                break;
            case 0:
                this.controller.hideZapBannerFromTask();
                break;
        }
    }
}
