/*
 * Runnable that delivers a resolve outcome for a StremioSource and its key to a
 * TvSourceSwitchController handler chosen by kind.
 */
package com.drasaza.app.tv;

public final class StremioSourceResolveTask implements Runnable {
    /**
     * 0 runs the playlist error failure, 1 runs the Stremio resolve error handler, and every other
     * value switches to the resolved source. An unexpected kind therefore leads to a switch rather
     * than an error path.
     */
    public final int kind;
    public final TvSourceSwitchController controller;
    public final String sourceKey;
    public final StremioSource source;

    public StremioSourceResolveTask(final TvSourceSwitchController controller,
                                                    final String sourceKey, final StremioSource source, final int variant) {
        this.kind = variant;
        this.controller = controller;
        this.sourceKey = sourceKey;
        this.source = source;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                TvSourceSwitchController$resolveStremioSourceViaFlutter$1.switchToResolvedSource(this.controller, this.sourceKey, this.source);
                break;
            case 1:
                TvSourceSwitchController$resolveStremioSourceViaFlutter$1.handleError(this.controller, this.sourceKey, this.source);
                break;
            case 0:
                TvSourceSwitchController$resolveSourceToPlaylistViaFlutter$1.runPlaylistErrorFailure(this.controller, this.sourceKey, this.source);
                break;
        }
    }
}
