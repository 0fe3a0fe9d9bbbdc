package com.drasaza.app.tv;

/**
 * Runnable that ends a source fetch step on TvSourceFetchController, chosen by kind. Kind 0 fails
 * startup recovery, and kind 1 finishes the adjacent episode fetch. Kind 2 finishes the request
 * for more torrent sources, and any other kind fails that request.
 */
public final class TvSourceFetchTask implements Runnable {
    public final int kind;
    public final TvSourceFetchController controller;

    public TvSourceFetchTask(TvSourceFetchController tvSourceFetchController, int kind) {
        this.kind = kind;
        this.controller = tvSourceFetchController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                TvSourceFetchController.failStartupRecovery(this.controller);
                return;
            case 1:
                TvSourceFetchController$requestAdjacentEpisodeFetch$2.finishAdjacentFetch(this.controller);
                return;
            case 2:
                TvSourceFetchController$requestMoreTorrentSources$1.finishMoreSourcesFetch(this.controller);
                return;
            // Kind 3 and any unlisted value, including negatives, take the failure path.
            default:
                TvSourceFetchController$requestMoreTorrentSources$1.failMoreSourcesFetch(this.controller);
                return;
        }
    }
}
