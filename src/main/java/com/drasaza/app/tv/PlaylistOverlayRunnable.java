/*
 * One Runnable class serves three actions posted for a TvPlaylistOverlayController, picked by
 * mode: 0 runs refreshOverlay, 1 runs the focus recovery for detach, and any other value runs the
 * one for attach.
 */
package com.drasaza.app.tv;

public final class PlaylistOverlayRunnable implements Runnable {
    public final int mode;
    public final TvPlaylistOverlayController controller;

    public PlaylistOverlayRunnable(TvPlaylistOverlayController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                TvPlaylistOverlayController.refreshOverlay(this.controller);
                return;
            case 1:
                TvPlaylistOverlayController$setupPlaylist$2.recoverFocusOnDetach(this.controller);
                return;
            default:
                TvPlaylistOverlayController$setupPlaylist$2.recoverFocusOnAttach(this.controller);
                return;
        }
    }
}
