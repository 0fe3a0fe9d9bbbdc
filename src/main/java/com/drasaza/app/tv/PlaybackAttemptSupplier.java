package com.drasaza.app.tv;

import functions.IptvZapFailureCallback;

public final class PlaybackAttemptSupplier implements IptvZapFailureCallback {
    public final int mode;
    public final TvPlaybackNavigator context;
    /**
     * Holds the attempt and is fixed for the supplier's life, so each attempt needs its own
     * supplier.
     */
    public final AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt playbackItem;

    public PlaybackAttemptSupplier(TvPlaybackNavigator context, AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt playbackItem, int mode) {
        this.mode = mode;
        this.context = context;
        this.playbackItem = playbackItem;
    }

    @Override
    public final Object a() {
        // Only mode 0 resolves; any other mode skips.
        switch (mode) {
            case 0:
                return TvPlaybackNavigator.resolveAttempt(this.context, this.playbackItem);
            default:
                return TvPlaybackNavigator.skipAttempt(this.context, this.playbackItem);
        }
    }
}
