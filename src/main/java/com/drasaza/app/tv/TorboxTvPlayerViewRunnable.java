/*
 * Pairs the activity with a feedback view so hiding that view can be posted with a delay; kind 0
 * hides rewind feedback, any other kind skip-forward feedback.
 */
package com.drasaza.app.tv;

import android.view.View;

// Runs one of the activity's delayed view actions, chosen by kind.
public final class TorboxTvPlayerViewRunnable implements Runnable {
    public final int kind;
    /**
     * The view each posted runnable hides; kept per instance so separate posts can act on separate
     * views.
     */
    public final View view;
    public final TorboxTvPlayerActivity activity;

    public TorboxTvPlayerViewRunnable(TorboxTvPlayerActivity activity, View view, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TorboxTvPlayerActivity.hideRewindFeedbackAfterDelay(activity, view);
                break;
            case 1:
            default:
                TorboxTvPlayerActivity.hideSkipForwardFeedbackAfterDelay(activity, view);
                break;
        }
    }
}
