/*
 * Runnable that calls runWatchSourceSwitchOutcome for kind 0, or runHideStremioSourceBadge for any
 * other kind, on the captured controller.
 */
package com.drasaza.app.tv;

public final class SourceSwitchTask implements Runnable {
    public final int kind;
    public final TvSourceSwitchController controller;

    public SourceSwitchTask(final TvSourceSwitchController tvSourceSwitchController,
            final int n) {
        this.kind = n;
        this.controller = tvSourceSwitchController;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        default:
            TvSourceSwitchController.runHideStremioSourceBadge(this.controller);
            break;
        case 0:
            TvSourceSwitchController.runWatchSourceSwitchOutcome(this.controller);
            break;
        }
    }
}
