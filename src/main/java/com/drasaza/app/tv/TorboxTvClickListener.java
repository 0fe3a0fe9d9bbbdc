/*
 * Serves ten player controls with one listener type. Each button gets its own instance with a
 * fixed kind, and a click sends the activity and the clicked view to the matching static handler.
 */
package com.drasaza.app.tv;

import android.view.View;

// Forwards a click to the activity handler chosen by kind.
public final class TorboxTvClickListener implements View.OnClickListener {
    /**
     * Codes 0 to 9 map to back, next, previous, a second next, a second previous, rewind, skip
     * forward, skip backward, the toolbar rewind and settings.
     */
    public final int kind;
    public final TorboxTvPlayerActivity activity;

    public TorboxTvClickListener(TorboxTvPlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                TorboxTvPlayerActivity.onBackButtonClick(activity, view);
                break;
            case 1:
                TorboxTvPlayerActivity.onNextButtonClick(activity, view);
                break;
            case 2:
                TorboxTvPlayerActivity.onPrevButtonClick(activity, view);
                break;
            case 3:
                TorboxTvPlayerActivity.onSecondNextButtonClick(activity, view);
                break;
            case 4:
                TorboxTvPlayerActivity.onSecondPrevButtonClick(activity, view);
                break;
            case 5:
                TorboxTvPlayerActivity.onRewindButtonClick(activity, view);
                break;
            case 6:
                TorboxTvPlayerActivity.onSkipForwardButtonClick(activity, view);
                break;
            case 7:
                TorboxTvPlayerActivity.onSkipBackwardButtonClick(activity, view);
                break;
            case 8:
                TorboxTvPlayerActivity.onToolbarRewindClick(activity, view);
                break;
            case 9:
            // Kind 9 and any code outside 0 to 8 open settings, so a wrong code shows up as the
            // settings action rather than no effect.
            default:
                TorboxTvPlayerActivity.onSettingsButtonClick(activity, view);
                break;
        }
    }
}
