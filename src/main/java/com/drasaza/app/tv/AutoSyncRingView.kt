/*
 * A custom View that draws a progress ring: a faint full circle, with a coloured arc on top.
 * setArcColor only repaints. setPulsing(true) starts an endlessly repeating animator that turns
 * the arc once every 1.1 s and fades the view as it turns; setPulsing(false) stops it and restores
 * full opacity. Leaving the window always stops the animation.
 */
package com.drasaza.app.tv

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator

/** The auto-sync pill's ring: a faint track and an arc in the state's colour that turns while work is running. */
class AutoSyncRingView(context: Context) : View(context) {
    /**
     * The stroke is 2 dp in pixels, so a density of 2 gives a 4 px line.
     */
    private val stroke = 2f * resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = stroke; color = 0x33FFFFFF }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke; strokeCap = Paint.Cap.ROUND; color = AutoSyncColors.BUSY
    }
    private val bounds = RectF()
    private var angle = 0f
    private var spinner: ValueAnimator? = null

    fun setArcColor(color: Int) {
        arc.color = color
        invalidate()
    }

    fun setPulsing(pulsing: Boolean) {
        // A non-null spinner means the animation is running, so asking for the state the view is
        // already in changes nothing and does not restart the turn.
        if (pulsing == (spinner != null)) return
        spinner?.cancel()
        spinner = null
        angle = 0f
        if (pulsing) {
            spinner = ValueAnimator.ofFloat(0f, 360f).apply {
                duration = 1100L
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                // Alpha follows how far the angle is from 180: at 0 or 360 it is 0.65 + 0.35 =
                // 1.0, and at 180 it falls to 0.65.
                addUpdateListener { angle = it.animatedValue as Float; alpha = 0.65f + 0.35f * kotlin.math.abs(180f - angle) / 180f; invalidate() }
                start()
            }
        } else alpha = 1f
        invalidate()
    }

    override fun onDetachedFromWindow() {
        // An INFINITE animator would keep updating a view that is off screen, so it is cancelled
        // here.
        setPulsing(false)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // The oval is inset by half the stroke, because a stroke on the view's edge would be half
        // clipped.
        val inset = stroke / 2f
        bounds.set(inset, inset, width - inset, height - inset)
        canvas.drawOval(bounds, track)
        // A quarter arc turns while busy; at rest the ring is closed.
        canvas.drawArc(bounds, angle - 90f, if (spinner != null) 100f else 360f, false, arc)
    }
}
