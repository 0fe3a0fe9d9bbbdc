package com.drasaza.app.tv;

public enum PlaylistMode {
    NONE,
    SERIES,
    COLLECTION;

    private static final t2.a_2 $ENTRIES = android.support.v4.media.session.b_2.l(PlaylistMode.values());

    public static t2.a_2 getEntries() {
        return $ENTRIES;
    }
}
