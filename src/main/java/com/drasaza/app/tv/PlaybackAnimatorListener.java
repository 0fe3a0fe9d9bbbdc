/*
 * Passes each frame of a ValueAnimator, together with a stored position, to the player activity
 * for kind 0 or to the seek scrub controller for any other kind.
 */
package com.drasaza.app.tv;

import android.animation.ValueAnimator;

public final class PlaybackAnimatorListener
        implements android.animation.ValueAnimator.AnimatorUpdateListener {

    public final int kind;
    public final int position;
    public final Object target;

    /**
     * The second argument is the position and the third is the kind, which is not the order the
     * fields are declared in.
     */
    public PlaybackAnimatorListener(final Object o, final int n, final int n2) {
        this.kind = n2;
        this.target = o;
        this.position = n;
    }

    @Override
    public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
        switch (this.kind) {
            default:
                TvSeekScrubController.onCinemaProgressAnimated((TvSeekScrubController) this.target, this.position, valueAnimator);
                break;
            case 0:
                TorboxTvPlayerActivity.onProgressAnimated((TorboxTvPlayerActivity) this.target, this.position, valueAnimator);
                break;
        }
    }
}
