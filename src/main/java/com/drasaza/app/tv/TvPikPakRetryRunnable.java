/*
 * Posts one of three retry-controller steps as a Runnable: skip to the next item after a failure
 * (0), play next (1), or hide the retry overlay (any other kind).
 */
package com.drasaza.app.tv;

// Runs one of the retry controller's actions, chosen by kind.
public final class TvPikPakRetryRunnable implements Runnable {
    public final int kind;
    /**
     * Bound once at construction and passed as the only argument to whichever static step runs.
     */
    public final TvPikPakRetryController controller;

    public TvPikPakRetryRunnable(TvPikPakRetryController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TvPikPakRetryController.skipToNextAfterFailure(controller);
                break;
            case 1:
                TvPikPakRetryController.invokePlayNext(controller);
                break;
            case 2:
            default:
                TvPikPakRetryController.hidePikPakRetryOverlayAction(controller);
                break;
        }
    }
}
