/*
 * Captures an activity and a boxed index so a playback-listener auto-advance step can be posted
 * and run later as a plain Runnable.
 */
package com.drasaza.app.tv;

// Runs one of the playback listener's advance steps, chosen by kind.
public final class AndroidTvTorrentPlaybackRunnable implements Runnable {
    public final int kind;
    public final AndroidTvTorrentPlayerActivity activity;
    /**
     * Kept as a boxed Integer and handed over as is, so a null index reaches the advance step
     * unchanged.
     */
    public final Integer index;

    public AndroidTvTorrentPlaybackRunnable(AndroidTvTorrentPlayerActivity activity, Integer index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AndroidTvTorrentPlayerActivity$playbackListener$1.autoAdvanceToItem(activity, index);
                break;
            case 1:
            // Kind 1 and any other value run the from-state variant; only 0 runs the plain
            // auto-advance.
            default:
                AndroidTvTorrentPlayerActivity$playbackListener$1.autoAdvanceToItemFromState(activity, index);
                break;
        }
    }
}
