/*
 * A Runnable that runs one TvControlsOverlayController operation on the controller it stores. An
 * int mode picks the operation, so a single class can be posted for several different actions.
 */
package com.drasaza.app.tv;

public final class ControlsVisibilityRunnable implements Runnable {
    public final int mode;
    public final TvControlsOverlayController context;

    public ControlsVisibilityRunnable(TvControlsOverlayController context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        // 0 hides, 1 shows, 2 schedules auto-hide and 3 cancels it; any other value, negative ones
        // included, refreshes the progress.
        switch (mode) {
            case 0:
                TvControlsOverlayController.hideControls(this.context);
                return;
            case 1:
                TvControlsOverlayController.showControls(this.context);
                return;
            case 2:
                TvControlsOverlayController.scheduleAutoHide(this.context);
                return;
            case 3:
                TvControlsOverlayController.cancelAutoHide(this.context);
                return;
            default:
                TvControlsOverlayController.refreshProgress(this.context);
                return;
        }
    }
}
