/*
 * Posts guide controller steps as Runnables: hide guide (0), filter channels (1), show guide (2),
 * hide once ready (3), and, for any other kind, hiding the next overlay after a successful next
 * request.
 */
package com.drasaza.app.tv;

// Runs one of the guide controller's actions, chosen by kind.
public final class TvStremioGuideRunnable implements Runnable {
    public final int kind;
    public final TvStremioTvGuideController controller;

    public TvStremioGuideRunnable(TvStremioTvGuideController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TvStremioTvGuideController.runHideStremioTvGuide(controller);
                break;
            case 1:
                TvStremioTvGuideController.runFilterStremioTvChannels(controller);
                break;
            case 2:
                TvStremioTvGuideController.runShowStremioTvGuide(controller);
                break;
            case 3:
                TvStremioTvGuideController.runHideGuideWhenReady(controller);
                break;
            case 4:
            default:
                // The only branch that goes through the requestStremioTvNext callback class rather
                // than the controller's own static methods; it is also the fallback for invalid
                // kinds.
                TvStremioTvGuideController$requestStremioTvNext$1.hideNextOverlayOnSuccess(controller);
                break;
        }
    }
}
