/*
 * Captures the state of a failed start so one of two navigator failure handlers, auto-start file
 * failure (0) or playback error (any other kind), can run later with the same five values.
 */
package com.drasaza.app.tv;

import java.util.Set;

// Runs one of the navigator's failure handlers, chosen by kind.
public final class TvPlaybackNavigatorRunnable implements Runnable {
    public final int kind;
    public final int index;
    public final TvPlaybackNavigator navigator;
    public final int position;
    /**
     * Handed through as given; this class neither copies nor reads it.
     */
    public final Set keys;
    public final boolean flag;

    public TvPlaybackNavigatorRunnable(int index, TvPlaybackNavigator navigator, int position, Set keys, boolean flag, int kind) {
        this.kind = kind;
        this.index = index;
        this.navigator = navigator;
        this.position = position;
        this.keys = keys;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Both handlers take index first and the navigator second, matching the
                // constructor order rather than a receiver-first layout.
                TvPlaybackNavigator.handleAutoStartFileFailure(index, navigator, position, keys, flag);
                break;
            case 1:
            default:
                TvPlaybackNavigator.handlePlaybackError(index, navigator, position, keys, flag);
                break;
        }
    }
}
