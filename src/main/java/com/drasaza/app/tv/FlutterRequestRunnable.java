package com.drasaza.app.tv;

import java.util.concurrent.atomic.AtomicBoolean;

import functions.OneArgFunction;

public final class FlutterRequestRunnable implements Runnable {
    public final int mode;
    /**
     * Passed unchanged to the delivery handler, so runnables built with the same instance act on
     * one flag.
     */
    public final AtomicBoolean state;
    public final OneArgFunction callback;

    public FlutterRequestRunnable(AtomicBoolean state, OneArgFunction callback, int mode) {
        this.mode = mode;
        this.state = state;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Mode 0 is timeout, 1 is empty, and every other value is failure.
        switch (mode) {
            case 0:
                TvPlayerFlutterRequestsKt.deliverTimeout(this.state, this.callback);
                return;
            case 1:
                TvPlayerFlutterRequestsKt.deliverEmpty(this.state, this.callback);
                return;
            default:
                TvPlayerFlutterRequestsKt.deliverFailure(this.state, this.callback);
                return;
        }
    }
}
