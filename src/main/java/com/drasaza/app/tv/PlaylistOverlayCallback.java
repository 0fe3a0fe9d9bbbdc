package com.drasaza.app.tv;

import java.util.List;

import functions.TwoArgFunction;
import state.ItemSnapshot;

public final class PlaylistOverlayCallback implements TwoArgFunction {
    public final ItemSnapshot scope;
    public final List items;

    public PlaylistOverlayCallback(ItemSnapshot scope, List items) {
        this.scope = scope;
        this.items = items;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        // Casts only; the Integers stay boxed, so null positions reach onItemMoved unchanged.
        Integer from = (Integer)first;
        Integer to = (Integer)second;
        return TvPlaylistOverlayController.onItemMoved(this.scope, this.items, from, to);
    }
}
