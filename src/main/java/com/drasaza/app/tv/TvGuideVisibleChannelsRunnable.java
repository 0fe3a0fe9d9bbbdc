/*
 * Clears the loading state for a batch of guide channels after a visible-channels guide request
 * fails, as a postable Runnable; kind 0 takes the error path and any other kind the
 * not-implemented path.
 */
package com.drasaza.app.tv;

import java.util.List;

// Runs one of the visible-channel guide request steps, chosen by kind.
public final class TvGuideVisibleChannelsRunnable implements Runnable {
    public final int kind;
    /**
     * The batch of channels the request covered, handed on with the controller to whichever
     * clearing step runs.
     */
    public final List channels;
    public final TvStremioTvGuideController controller;

    public TvGuideVisibleChannelsRunnable(List channels, TvStremioTvGuideController controller, int kind) {
        this.kind = kind;
        this.channels = channels;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TvStremioTvGuideController$requestGuideDataForVisibleChannels$2.clearLoadingOnError(channels, controller);
                break;
            case 1:
            default:
                TvStremioTvGuideController$requestGuideDataForVisibleChannels$2.clearLoadingOnNotImplemented(channels, controller);
                break;
        }
    }
}
