package com.drasaza.app.tv;

public final class AutoSyncRunnable implements Runnable {
    public final int mode;
    public final TvAutoSyncController context;

    public AutoSyncRunnable(TvAutoSyncController context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        // Mode 0 starts the sync; every other value, not only 1, finishes it.
        switch (mode) {
            case 0:
                TvAutoSyncController.startAutoSync(this.context);
                return;
            default:
                TvAutoSyncController.finishAutoSync(this.context);
                return;
        }
    }
}
