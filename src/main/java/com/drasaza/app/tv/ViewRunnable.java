package com.drasaza.app.tv;

import android.view.View;

public final class ViewRunnable implements Runnable {
    public final int mode;
    public final View view;

    public ViewRunnable(View view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The boolean result of requestFocus is dropped, so a failed focus request goes
                // unnoticed here.
                this.view.requestFocus();
                return;
            case 1:
                TvSeekScrubController.showView(this.view);
                return;
            default:
                TvSeekScrubController.hideView(this.view);
                return;
        }
    }
}
