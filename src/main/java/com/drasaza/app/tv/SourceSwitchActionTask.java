/*
 * Runnable that reports one outcome of resolving a StremioSource to a TvSourceSwitchController,
 * choosing the static handler by kind.
 */
package com.drasaza.app.tv;

public final class SourceSwitchActionTask implements Runnable {
    /**
     * 0 and 1 run the playlist failures (empty and not implemented), 2 runs the Stremio
     * not-implemented handler, and every other value runs the empty-resolve handler.
     */
    public final int kind;
    public final TvSourceSwitchController controller;
    public final StremioSource source;

    /**
     * Unlike the other task classes, this one takes kind as its first constructor argument.
     */
    public SourceSwitchActionTask(final int n,
                                                  final TvSourceSwitchController controller, final StremioSource source) {
        this.kind = n;
        this.controller = controller;
        this.source = source;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                TvSourceSwitchController$resolveStremioSourceViaFlutter$1.handleEmptyResolve(this.controller, this.source);
                break;
            case 2:
                TvSourceSwitchController$resolveStremioSourceViaFlutter$1.handleNotImplemented(this.controller, this.source);
                break;
            case 1:
                TvSourceSwitchController$resolveSourceToPlaylistViaFlutter$1.runNotImplementedFailure(this.controller, this.source);
                break;
            case 0:
                TvSourceSwitchController$resolveSourceToPlaylistViaFlutter$1.runEmptyPlaylistFailure(this.controller, this.source);
                break;
        }
    }
}
