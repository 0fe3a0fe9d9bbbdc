/*
 * Wraps the controller's index-selected and index-focused handlers as a one-argument function.
 */
package com.drasaza.app.tv;

public final class PlaylistOverlayIntFunction implements functions.OneArgFunction {
    public final int mode;
    public final TvPlaylistOverlayController controller;

    public PlaylistOverlayIntFunction(TvPlaylistOverlayController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override // functions.OneArgFunction
    public final Object invoke(Object obj) {
        // The argument is unboxed first, so a null throws NullPointerException before either
        // handler runs; mode 0 selects, and any other value focuses.
        switch (this.mode) {
            case 0:
                return TvPlaylistOverlayController.onIndexSelected(((Integer) obj).intValue(), this.controller);
            default:
                return TvPlaylistOverlayController.onIndexFocused(((Integer) obj).intValue(), this.controller);
        }
    }
}
