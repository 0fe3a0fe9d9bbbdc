package com.drasaza.app.tv

import android.animation.ValueAnimator
import androidx.media3.ui.SubtitleView

/**
 * Keeps subtitles clear of the controls: [liftAbove] raises the cues above a strip of that many
 * pixels at the bottom of [subtitleView], [restore] brings them back to the base height that
 * [setBasePaddingFraction] sets (the user's subtitle elevation), both as the view's bottom padding
 * fraction.
 */
class SubtitleControlsLiftController(private val subtitleView: SubtitleView) {
    private var baseFraction = 0.08f
    private var currentFraction = baseFraction
    private var liftPx = 0
    private var animator: ValueAnimator? = null
    private val gapPx = 12f * subtitleView.resources.displayMetrics.density

    fun setBasePaddingFraction(fraction: Float) {
        baseFraction = fraction
        apply(false)
    }

    fun liftAbove(px: Int) {
        liftPx = px
        apply(true)
    }

    fun restore(animate: Boolean = true) {
        liftPx = 0
        apply(animate)
    }

    private fun apply(animate: Boolean) {
        val height = subtitleView.height
        val target = if (liftPx > 0 && height > 0) maxOf(baseFraction, (liftPx + gapPx) / height) else baseFraction
        animator?.cancel()
        if (!animate || target == currentFraction) {
            set(target)
            return
        }
        animator = ValueAnimator.ofFloat(currentFraction, target).apply {
            duration = 220L
            addUpdateListener { set(it.animatedValue as Float) }
            start()
        }
    }

    private fun set(fraction: Float) {
        currentFraction = fraction
        subtitleView.setBottomPaddingFraction(fraction)
    }
}
