package com.drasaza.app.tv;

import android.view.View;

public final class ControlsOverlayRunnable implements Runnable {
    public final int mode;
    public final TvControlsOverlayController context;
    public final View view;

    public ControlsOverlayRunnable(TvControlsOverlayController context, View view, int mode) {
        this.mode = mode;
        this.context = context;
        this.view = view;
    }

    @Override
    public final void run() {
        // Mode 0 focuses the view after the overlay is shown; any other mode scrolls the view into
        // view.
        switch (mode) {
            case 0:
                TvControlsOverlayController.focusAfterShow(this.context, this.view);
                return;
            default:
                TvControlsOverlayController.scrollIntoView(this.context, this.view);
                return;
        }
    }
}
