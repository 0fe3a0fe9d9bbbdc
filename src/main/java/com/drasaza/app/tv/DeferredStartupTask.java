/*
 * Runnable that captures its arguments now and later passes them to one of two static handlers,
 * chosen by which constructor built it.
 */
package com.drasaza.app.tv;

import androidx.media3.exoplayer.ExoPlayer;

import com.drasaza.app.subtitle.StremioSubtitle;

import java.util.List;

public final class DeferredStartupTask implements Runnable {
    public final int kind;
    public final int position;
    public final int sequence;
    public final Object target;
    /**
     * Holds the List for kind 0 and the ExoPlayer for kind 1, which is why it is typed Object.
     */
    public final Object secondary;
    /**
     * Holds a StremioSubtitle for kind 0 and an Integer for kind 1.
     */
    public final Object subtitle;

    public DeferredStartupTask(final TorboxTvPlayerActivity target, final int position, final StremioSubtitle subtitle, final List secondary, final int sequence) {
        this.kind = 0;
        this.target = target;
        this.position = position;
        this.subtitle = subtitle;
        this.secondary = secondary;
        this.sequence = sequence;
    }

    public DeferredStartupTask(final TvStartupGateController target, final Integer subtitle, final ExoPlayer secondary, final int position, final int sequence) {
        // Only the two constructors set kind, so it is always 0 or 1, and the default branch in
        // run handles kind 1.
        this.kind = 1;
        this.target = target;
        this.subtitle = subtitle;
        this.secondary = secondary;
        this.position = position;
        this.sequence = sequence;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                TvStartupGateController.runPikPakGateReprepare((TvStartupGateController)this.target, (Integer)this.subtitle, (ExoPlayer)this.secondary, this.position, this.sequence);
                break;
            case 0:
                // These casts rely on the fields as the kind 0 constructor fills them, so changing
                // the constructor without changing run throws ClassCastException.
                TorboxTvPlayerActivity.applyStremioSubtitle((TorboxTvPlayerActivity)this.target, this.position, (StremioSubtitle)this.subtitle, (List)this.secondary, this.sequence);
                break;
        }
    }
}
