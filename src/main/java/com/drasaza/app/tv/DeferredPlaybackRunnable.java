package com.drasaza.app.tv;

import java.util.Map;

public final class DeferredPlaybackRunnable implements Runnable {
    public final int mode;
    public final Object context;
    public final int attemptSequence;
    public final Object metadata;

    public DeferredPlaybackRunnable(Object context, Object metadata, int attemptSequence, int mode) {
        this.mode = mode;
        this.context = context;
        this.metadata = metadata;
        this.attemptSequence = attemptSequence;
    }

    /**
     * The argument order differs from the general constructor: the sequence comes before the
     * metadata here.
     */
    public DeferredPlaybackRunnable(TorboxTvPlayerActivity$9 callback, int attemptSequence, Map metadata) {
        this.mode = 0;
        this.context = callback;
        this.attemptSequence = attemptSequence;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                TorboxTvPlayerActivity$9 callback = (TorboxTvPlayerActivity$9)this.context;
                int sequence = this.attemptSequence;
                // Raw Map cast; no entry types are checked at this point.
                Map values = (Map)this.metadata;
                TorboxTvPlayerActivity$9.applyMetadata(callback, sequence, values);
                return;
            case 1:
                // In mode 1 the metadata slot holds a String message rather than a map.
                TorboxTvPlayerActivity.showSearchMessage((TorboxTvPlayerActivity)this.context, (String)this.metadata, this.attemptSequence);
                return;
            default:
                // Any mode but 0 and 1 treats metadata as a ShufflePlaybackAttempt and passes it
                // with the sequence to the timeout check.
                TvPlaybackNavigator.checkAttemptTimeout((TvPlaybackNavigator)this.context, (AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt)this.metadata, this.attemptSequence);
                return;
        }
    }
}
