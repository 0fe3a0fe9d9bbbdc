/*
 * Wraps one of three static handler calls on a TorboxTvPlayerActivity$21 instance as a Runnable,
 * so that call can be posted or run later; the integer mode chosen at construction picks the
 * handler.
 */
package com.drasaza.app.tv;

public final class TorboxTvPlayerResultRunnable implements Runnable {
    public final int mode;
    public final TorboxTvPlayerActivity$21 view;

    public TorboxTvPlayerResultRunnable(TorboxTvPlayerActivity$21 view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                TorboxTvPlayerActivity$21.handleStart(this.view);
                return;
            case 1:
                TorboxTvPlayerActivity$21.handleSuccess(this.view);
                return;
            // Any mode other than 0 or 1, including negatives, falls through to handleFailure.
            default:
                TorboxTvPlayerActivity$21.handleFailure(this.view);
                return;
        }
    }
}
