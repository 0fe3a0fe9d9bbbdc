/*
 * Runnable that hands a captured source key and payload to a TvSourceFetchController relay:
 * relaySuccess for kind 0 and relayResult for any other kind.
 */
package com.drasaza.app.tv;

public final class SourceFetchTask implements Runnable {
    public final int kind;
    public final TvSourceFetchController controller;
    /**
     * Typed Object and passed on without a cast, so this class places no type rule on it.
     */
    public final Object payload;
    public final String sourceKey;

    /**
     * kind is the last constructor argument even though run switches on it first.
     */
    public SourceFetchTask(final TvSourceFetchController controller, final String sourceKey, final Object payload, final int n) {
        this.kind = n;
        this.controller = controller;
        this.sourceKey = sourceKey;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                TvSourceFetchController$requestMoreTorrentSources$1.relayResult(this.controller, this.sourceKey, this.payload);
                break;
            case 0:
                TvSourceFetchController$applyAddonEpisodeSources$1.relaySuccess(this.controller, this.sourceKey, this.payload);
                break;
        }
    }
}
