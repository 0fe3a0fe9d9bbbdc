/*
 * Posts one of five subtitle controller steps as a Runnable, fixed by kind at construction, so
 * menu and picker actions can run later on the controller.
 */
package com.drasaza.app.tv;

// Runs one of the subtitle controller's actions, chosen by kind.
public final class TvSubtitleControllerRunnable implements Runnable {
    public final int kind;
    /**
     * Passed as the only argument to whichever static step runs.
     */
    public final TvSubtitleController controller;

    public TvSubtitleControllerRunnable(TvSubtitleController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TvSubtitleController.applyAppearanceFromMenu(controller);
                break;
            case 1:
                TvSubtitleController.onLinePickerClosed(controller);
                break;
            case 2:
                TvSubtitleController.reapplySubtitleSettings(controller);
                break;
            case 3:
                TvSubtitleController.focusPlayerView(controller);
                break;
            case 4:
            // Kind 4 and any unlisted code seek to the current position, so a bad kind triggers a
            // seek.
            default:
                TvSubtitleController.seekToCurrentPosition(controller);
                break;
        }
    }
}
