/*
 * Marks the media pipeline controller online (kind 0) or offline (any other kind) as a postable
 * Runnable, through the player setup callback's static steps.
 */
package com.drasaza.app.tv;

// Runs one of the player setup callback steps, chosen by kind.
public final class TvMediaPipelineSetupRunnable implements Runnable {
    public final int kind;
    public final TvMediaPipelineController controller;

    public TvMediaPipelineSetupRunnable(TvMediaPipelineController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TvMediaPipelineController$setupPlayer$callback$1.markOnline(controller);
                break;
            case 1:
            // Only 0 marks online; every other code, including invalid ones, marks offline.
            default:
                TvMediaPipelineController$setupPlayer$callback$1.markOffline(controller);
                break;
        }
    }
}
