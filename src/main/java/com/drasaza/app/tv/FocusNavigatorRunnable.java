package com.drasaza.app.tv;

public final class FocusNavigatorRunnable implements Runnable {
    public final int mode;
    public final TvPlaylistFocusNavigator context;

    public FocusNavigatorRunnable(TvPlaylistFocusNavigator context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        // Mode 0 restores; every other mode requests focus at a position, and no position is
        // passed from here.
        switch (mode) {
            case 0:
                TvPlaylistFocusNavigator.restoreFocus(this.context);
                return;
            default:
                TvPlaylistFocusNavigator$transferFocusToPosition$1.requestFocusAtPosition(this.context);
                return;
        }
    }
}
