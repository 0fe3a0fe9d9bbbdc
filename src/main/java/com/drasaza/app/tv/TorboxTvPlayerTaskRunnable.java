/*
 * Lets the subtitle task object schedule its search, subtitle list and update steps as Runnables,
 * one instance per step.
 */
package com.drasaza.app.tv;

// Runs one of the subtitle task steps, chosen by kind.
public final class TorboxTvPlayerTaskRunnable implements Runnable {
    /**
     * Holds the TorboxTvPlayerActivity$14 instance rather than the activity itself, as the
     * constructor parameter type shows.
     */
    public final TorboxTvPlayerActivity$14 activity;
    public final int kind;

    public TorboxTvPlayerTaskRunnable(TorboxTvPlayerActivity$14 self, int kind) {
        this.activity = self;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TorboxTvPlayerActivity$14.runSearchTask(this.activity);
                return;
            case 1:
                TorboxTvPlayerActivity$14.runSubtitleListTask(this.activity);
                return;
            // Every kind from 2 up, and any negative kind, runs the update step.
            default:
                TorboxTvPlayerActivity$14.runUpdateTask(this.activity);
                return;
        }
    }
}
