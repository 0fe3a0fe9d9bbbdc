package com.drasaza.app.tv;

/**
 * Runnable for deferred seek scrub steps on TvSeekScrubController: kind 0 focuses the cinema
 * progress view, and every other kind finishes hiding the seekbar.
 */
public final class TvSeekScrubTask implements Runnable {
    public final int kind;
    public final TvSeekScrubController controller;

    public TvSeekScrubTask(TvSeekScrubController tvSeekScrubController, int kind) {
        this.kind = kind;
        this.controller = tvSeekScrubController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                TvSeekScrubController.focusCinemaProgress(this.controller);
                return;
            // Any nonzero kind, including negatives, lands here.
            default:
                TvSeekScrubController.finishSeekbarHide(this.controller);
                return;
        }
    }
}
