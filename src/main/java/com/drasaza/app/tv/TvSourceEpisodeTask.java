package com.drasaza.app.tv;

/**
 * Runnable that delivers a captured string to TvSourceFetchController through static helpers in
 * the controller's nested callback classes. Kinds 0 and 1 relay a not-implemented notice or an
 * error for addon episode sources, and kinds 2 and 3 apply addon torrent sources or report their
 * failure. Every other kind reports an episode fetch error, so what the string means depends on
 * kind.
 */
public final class TvSourceEpisodeTask implements Runnable {
    public final int kind;
    public final TvSourceFetchController controller;
    public final String text;

    public TvSourceEpisodeTask(TvSourceFetchController tvSourceFetchController, String str, int kind) {
        this.kind = kind;
        this.controller = tvSourceFetchController;
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                TvSourceFetchController$applyAddonEpisodeSources$1.relayNotImplemented(this.controller, this.text);
                return;
            case 1:
                TvSourceFetchController$applyAddonEpisodeSources$1.relayError(this.controller, this.text);
                return;
            case 2:
                TvSourceFetchController$requestAddonTorrentSources$1.applyAddonSources(this.controller, this.text);
                return;
            case 3:
                TvSourceFetchController$requestAddonTorrentSources$1.reportAddonFailure(this.controller, this.text);
                return;
            default:
                TvSourceFetchController$requestEpisodeFetch$1.reportEpisodeFetchError(this.controller, this.text);
                return;
        }
    }
}
