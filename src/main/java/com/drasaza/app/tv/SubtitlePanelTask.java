/*
 * Runs one of three subtitle panel actions on the given controller when executed, chosen by the
 * mode passed in.
 */
package com.drasaza.app.tv;

public final class SubtitlePanelTask implements Runnable {
    public final int mode;
    public final SubtitlePanelController controller;

    public SubtitlePanelTask(SubtitlePanelController subtitlePanelController, int mode) {
        this.mode = mode;
        this.controller = subtitlePanelController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Mode 0 refreshes, mode 1 restores focus, and every other value, including negatives,
        // closes the panel.
        switch (this.mode) {
            case 0:
                SubtitlePanelController.refreshPanel(this.controller);
                return;
            case 1:
                SubtitlePanelController.restoreFocus(this.controller);
                return;
            default:
                SubtitlePanelController.closePanel(this.controller);
                return;
        }
    }
}
