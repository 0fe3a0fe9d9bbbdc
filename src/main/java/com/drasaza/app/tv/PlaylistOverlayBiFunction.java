/*
 * Adapts the playlist overlay's selection, move and click handlers, plus an order comparison, to a
 * two-argument function, dispatching on the mode fixed at construction.
 */
package com.drasaza.app.tv;

import java.util.List;

public final class PlaylistOverlayBiFunction implements functions.TwoArgFunction {
    public final int mode;
    /**
     * Holds the controller for modes 0 to 2; for any other mode it must be a List, which
     * compareByOrder uses with two Integer arguments.
     */
    public final Object target;

    public PlaylistOverlayBiFunction(Object obj, int mode) {
        this.mode = mode;
        this.target = obj;
    }

    @Override // functions.TwoArgFunction
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                // Modes 0 and 2 take an item and a position, and mode 1 takes two positions, so
                // the argument types must follow the mode.
                return TvPlaylistOverlayController.handleItemSelected((TvPlaylistOverlayController) this.target, (PlaybackItem) obj, (Integer) obj2);
            case 1:
                return TvPlaylistOverlayController.handleItemMoved((TvPlaylistOverlayController) this.target, (Integer) obj, (Integer) obj2);
            case 2:
                return TvPlaylistOverlayController.handleItemClicked((TvPlaylistOverlayController) this.target, (PlaybackItem) obj, (Integer) obj2);
            default:
                return TvPlaylistOverlayController.compareByOrder((List) this.target, (Integer) obj, (Integer) obj2);
        }
    }
}
