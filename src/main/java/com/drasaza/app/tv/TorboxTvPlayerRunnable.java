/*
 * Lets the activity post five timed steps as Runnables, from hiding controls to polling cache
 * status and playback progress, each instance fixed to one step by kind.
 */
package com.drasaza.app.tv;

// Runs one of the activity's scheduled actions, chosen by kind.
public final class TorboxTvPlayerRunnable implements Runnable {
    /**
     * 0 auto-hides controls, 1 polls cache status, 2 checks for a stall and recovers, 3 handles
     * controls being set down, and 4 or anything else polls progress.
     */
    public final int kind;
    public final TorboxTvPlayerActivity activity;

    public TorboxTvPlayerRunnable(TorboxTvPlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TorboxTvPlayerActivity.autoHideControls(activity);
                break;
            case 1:
                TorboxTvPlayerActivity.pollCacheStatus(activity);
                break;
            case 2:
                TorboxTvPlayerActivity.checkAndAutoRecoverIfStuck(activity);
                break;
            case 3:
                TorboxTvPlayerActivity.onControlsSetDown(activity);
                break;
            case 4:
            default:
                TorboxTvPlayerActivity.pollProgress(activity);
                break;
        }
    }
}
