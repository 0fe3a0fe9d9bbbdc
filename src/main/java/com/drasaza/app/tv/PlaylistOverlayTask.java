/*
 * Defers a focus or scroll action on the playlist overlay, for a position captured at
 * construction, until run is called.
 */
package com.drasaza.app.tv;

public final class PlaylistOverlayTask implements Runnable {
    public final int mode;
    public final int position;
    public final TvPlaylistOverlayController controller;

    /**
     * Controller-first order sets mode 1, which run treats as scrolling to the position.
     */
    public PlaylistOverlayTask(TvPlaylistOverlayController controller, int position) {
        this.mode = 1;
        this.controller = controller;
        this.position = position;
    }

    /**
     * Position-first order sets mode 0, which focuses the position instead; the two constructors
     * differ only in argument order.
     */
    public PlaylistOverlayTask(int position, TvPlaylistOverlayController controller) {
        this.mode = 0;
        this.position = position;
        this.controller = controller;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                TvPlaylistOverlayController.focusPosition(this.position, this.controller);
                return;
            default:
                TvPlaylistOverlayController.scrollToPosition(this.position, this.controller);
                return;
        }
    }
}
