/*
 * Shows short status messages in a rounded pill at the bottom center of the activity's content
 * view. The TextView is built lazily on the first show and then reused. Showing fades the pill in,
 * and hiding fades it out to GONE. A single hide runnable, posted on the host's handler, gives
 * transient messages their timeout.
 */
package com.drasaza.app.tv

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class TvStatusPillController(
    private val activity: AppCompatActivity,
    private val host: Host
) {
    interface Host {
        val externalSubtitleHandler: Handler
        fun dp(value: Int): Int
    }

    private var statusPill: TextView? = null
    private val statusPillHideRunnable = Runnable {
        hideStatusPill()
    }

    /**
     * The pill is created hidden and attached to android.R.id.content once; the cached field keeps
     * later calls from adding a second pill.
     */
    private fun ensureStatusPill(): TextView {
        statusPill?.let { return it }
        return TextView(activity).apply {
            textSize = 13f
            setTextColor(Color.WHITE)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            background = GradientDrawable().apply {
                setColor(0xD9101014.toInt())
                cornerRadius = host.dp(18).toFloat()
                setStroke(host.dp(1), 0x33FFFFFF)
            }
            setPadding(host.dp(16), host.dp(8), host.dp(16), host.dp(8))
            // The large elevation keeps the pill drawn above sibling views in the content frame.
            elevation = host.dp(240).toFloat()
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            ).apply {
                bottomMargin = host.dp(48)
            }
        }.also {
            activity.findViewById<ViewGroup>(android.R.id.content).addView(it)
            statusPill = it
        }
    }

    internal fun hideStatusPill() {
        host.externalSubtitleHandler.removeCallbacks(statusPillHideRunnable)
        statusPill?.let { pill ->
            if (pill.visibility != View.VISIBLE) return
            pill.animate().cancel()
            pill.animate()
                .alpha(0f)
                .setDuration(220)
                .withEndAction {
                    pill.visibility = View.GONE
                }
                .start()
        }
    }

    fun showStatusPill(message: String) {
        host.externalSubtitleHandler.removeCallbacks(statusPillHideRunnable)
        val pill = ensureStatusPill()
        pill.text = message
        // Alpha is reset to zero only when the pill was hidden, so updating the text of a visible
        // pill does not make it flash.
        if (pill.visibility != View.VISIBLE) {
            pill.alpha = 0f
            pill.visibility = View.VISIBLE
        }
        pill.animate().cancel()
        pill.animate()
            .alpha(1f)
            .setDuration(180)
            .start()
    }

    internal fun showStatusPillTransient(message: String) {
        showStatusPill(message)
        // Each show first removes the pending hide, so two transient messages one second apart
        // keep the pill up until 1.4 s after the second.
        host.externalSubtitleHandler.postDelayed(statusPillHideRunnable, 1_400L)
    }
}
