package com.drasaza.app.tv

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drasaza.app.util.SubtitleSettings

/** The timing nudge panel: moves subtitles earlier or later in steps and applies each change at once. */
class SubtitleSyncOverlayController(
    private val activity: AppCompatActivity,
    private val container: ViewGroup,
    private val onApplyOffset: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    private var root: LinearLayout? = null
    private var valueView: TextView? = null
    private var firstStep: View? = null

    val isVisible: Boolean get() = root?.visibility == View.VISIBLE

    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    fun show() {
        val view = root ?: build().also { root = it; container.addView(it) }
        updateValue()
        view.visibility = View.VISIBLE
        view.bringToFront()
        firstStep?.requestFocus()
    }

    fun hide() {
        val view = root ?: return
        if (view.visibility != View.VISIBLE) return
        view.visibility = View.GONE
        onDismiss()
    }

    private fun setOffset(offsetMs: Long) {
        SubtitleSettings.setSyncOffsetMs(activity, offsetMs)
        updateValue()
        onApplyOffset()
    }

    private fun updateValue() {
        val off = SubtitleSettings.getSyncOffsetMs(activity)
        valueView?.text = SubtitleSettings.formatSyncOffset(off)
        valueView?.setTextColor(SubtitleSettings.getSyncOffsetColor(off))
    }

    private fun build(): LinearLayout {
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = GradientDrawable().apply { setColor(0xE60C0E12.toInt()); cornerRadius = dp(16).toFloat() }
            setPadding(dp(24), dp(18), dp(24), dp(18))
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            ).apply { bottomMargin = dp(56) }
        }
        panel.addView(TextView(activity).apply { text = "Subtitle timing"; textSize = 16f; setTextColor(Color.WHITE) })
        valueView = TextView(activity).apply { textSize = 28f; gravity = Gravity.CENTER }
        panel.addView(valueView)
        panel.addView(TextView(activity).apply {
            text = "+ shows subtitles later, − earlier"; textSize = 12f; setTextColor(0xB3FFFFFF.toInt())
        })
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(12), 0, 0) }
        val steps = listOf("−1 s" to -1000L, "−0.1 s" to -100L, "+0.1 s" to 100L, "+1 s" to 1000L)
        steps.forEach { (label, delta) ->
            row.addView(button(label) { setOffset(SubtitleSettings.getSyncOffsetMs(activity) + delta) }.also {
                if (delta == 100L) firstStep = it
            })
        }
        row.addView(button("Reset") { setOffset(0L) })
        row.addView(button("Done") { hide() })
        panel.addView(row)
        return panel
    }

    private fun button(label: String, action: () -> Unit) = Button(activity).apply {
        text = label
        isAllCaps = false
        isFocusable = true
        setOnClickListener { action() }
        setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) { hide(); true }
            else keyCode == KeyEvent.KEYCODE_BACK
        }
    }
}
