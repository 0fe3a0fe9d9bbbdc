/*
 * Relays focus gained or lost on the episodes button (kind 0) or the settings button (other kinds)
 * to the activity, with the view and the new focus flag.
 */
package com.drasaza.app.tv;

import android.view.View;

// Forwards a focus change to the activity handler chosen by kind.
public final class TorboxTvFocusChangeListener implements View.OnFocusChangeListener {
    public final int kind;
    public final TorboxTvPlayerActivity activity;

    public TorboxTvFocusChangeListener(TorboxTvPlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (kind) {
            case 0:
                TorboxTvPlayerActivity.onEpisodesButtonFocusChange(activity, view, hasFocus);
                break;
            case 1:
            // Any kind other than 0, valid or not, takes the settings branch.
            default:
                TorboxTvPlayerActivity.onSettingsButtonFocusChange(activity, view, hasFocus);
                break;
        }
    }
}
