/*
 * Orders playlist items by delegating to one of two static comparison helpers, passing along the
 * stored two-argument function.
 */
package com.drasaza.app.tv;

import java.util.Comparator;

public final class PlaylistComparator implements Comparator {
    public final int mode;
    /**
     * Each compare casts this to PlaylistOverlayCallback for mode 0 and to
     * PlaylistOverlayBiFunction otherwise, so the stored object must match its mode.
     */
    public final functions.TwoArgFunction function;

    public PlaylistComparator(functions.TwoArgFunction function, int mode) {
        this.mode = mode;
        this.function = function;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                return TvPlaylistOverlayController.compareWithCallback((PlaylistOverlayCallback) this.function, obj, obj2);
            default:
                return TvPlaylistOverlayController.compareWithFunction((PlaylistOverlayBiFunction) this.function, obj, obj2);
        }
    }
}
