/*
 * Lets four unrelated owners share one animator listener type. Each animation frame passes the
 * owner, cast by kind, and the ValueAnimator to that owner's static frame handler.
 */
package com.drasaza.app.tv;

import android.animation.ValueAnimator;

// Forwards an animation frame to the owner handler chosen by kind.
public final class TvAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    /**
     * Held as Object and cast on each frame: 0 needs an AutoSyncRingView, 1 a
     * SubtitleControlsLiftController, 2 a TorboxTvPlayerActivity, any other a
     * TvSourceBrowserController.
     */
    public final Object owner;

    public TvAnimatorUpdateListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
            case 0:
                AutoSyncRingView.updateRingAngle((AutoSyncRingView) owner, animation);
                return;
            case 1:
                SubtitleControlsLiftController.applyLiftFrame((SubtitleControlsLiftController) owner, animation);
                return;
            case 2:
                TorboxTvPlayerActivity.applyTrackAnimationFrame((TorboxTvPlayerActivity) owner, animation);
                return;
            case 3:
            default:
                TvSourceBrowserController.applyDimFrame((TvSourceBrowserController) owner, animation);
                return;
        }
    }

}
