/*
 * Runnable that passes the captured TextView to TorboxTvPlayerActivity.refreshTextView for variant
 * 0, or to TvStatusPillController.hideStatusPillView for any other variant.
 */
package com.drasaza.app.tv;

import android.widget.TextView;

public final class ViewUpdateTask implements Runnable {
    public final int variant;
    public final TextView view;

    public ViewUpdateTask(final TextView view, final int variant) {
        this.variant = variant;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (variant) {
        case 0:
            TorboxTvPlayerActivity.refreshTextView(view);
            break;
        default:
            TvStatusPillController.hideStatusPillView(view);
            break;
        }
    }
}
