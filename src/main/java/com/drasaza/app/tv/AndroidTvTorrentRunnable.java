/*
 * Lets one class stand for two activity steps posted as Runnables: advancing to the next video
 * (kind 0) or running a scheduled video retry.
 */
package com.drasaza.app.tv;

// Runs one of the activity's scheduled actions, chosen by kind.
public final class AndroidTvTorrentRunnable implements Runnable {
    public final int kind;
    public final AndroidTvTorrentPlayerActivity activity;

    public AndroidTvTorrentRunnable(AndroidTvTorrentPlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AndroidTvTorrentPlayerActivity.advanceToNextVideo(activity);
                break;
            case 1:
            // Any kind other than 0 runs the retry, including values outside 0 and 1.
            default:
                AndroidTvTorrentPlayerActivity.executeScheduledVideoRetry(activity);
                break;
        }
    }
}
