package com.drasaza.app.tv;

import android.view.KeyEvent;
import android.view.View;

/**
 * Key listener for the seek scrub controls that forwards the view, key code and event to
 * handleCinemaKey for kind 0, or to handleSeekbarKey for any other kind. It returns that method's
 * boolean, which tells Android whether the key was consumed.
 */
public final class TvSeekScrubKeyListener implements View.OnKeyListener {
    public final int kind;
    public final TvSeekScrubController controller;

    public TvSeekScrubKeyListener(TvSeekScrubController tvSeekScrubController, int kind) {
        this.kind = kind;
        this.controller = tvSeekScrubController;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (this.kind) {
            case 0:
                return TvSeekScrubController.handleCinemaKey(this.controller, view, keyCode, keyEvent);
            default:
                return TvSeekScrubController.handleSeekbarKey(this.controller, view, keyCode, keyEvent);
        }
    }
}
