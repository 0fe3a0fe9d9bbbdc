package com.drasaza.app.tv;

import functions.OneArgFunction;

public final class PlaylistNavigationMapper implements OneArgFunction {
    public final int mode;
    public final PlaybackPayload payload;

    public PlaylistNavigationMapper(PlaybackPayload payload, int mode) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object value) {
        int mode = this.mode;
        // Unboxing here throws NullPointerException for a null value and ClassCastException for a
        // non-Integer, before any mapping runs.
        int index = ((Integer)value).intValue();
        switch (mode) {
            case 0:
                return PlaylistNavigationMapsKt.episodeAt(this.payload, index);
            default:
                return PlaylistNavigationMapsKt.seasonAt(this.payload, index);
        }
    }
}
