/*
 * Shows a panel of nearby subtitle lines over the player. show builds the panel once, adds it to
 * the container, and fills it from the cue cache or from a background fetch. render lists up to
 * fifteen lines around the one shown nearest to now and focuses that line. Picking a line stores
 * the new offset, reports it and closes the panel. Back on the panel or any row closes it as well.
 */
package com.drasaza.app.tv

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drasaza.app.util.SubtitleCue
import com.drasaza.app.util.SubtitleCueCache
import com.drasaza.app.util.SubtitleSettings
import java.util.Locale
import kotlin.math.abs

/**
 * Line-to-now timing: lists the subtitle lines around the playback position; picking the line
 * being spoken now sets the offset that shows it at this moment.
 */
class SubtitleLinePickerController(
    private val activity: AppCompatActivity,
    private val container: ViewGroup,
    private val getPositionMs: () -> Long,
    private val onOffsetApplied: (Long) -> Unit,
    private val onClosed: () -> Unit,
) {
    /**
     * Non-null only while the panel is open; close clears it, so the next show builds a new panel.
     */
    private var root: LinearLayout? = null
    private var list: LinearLayout? = null
    private var status: TextView? = null
    /**
     * The URL being shown; a background load whose URL no longer matches is dropped.
     */
    private var url: String? = null

    val isVisible: Boolean get() = root?.visibility == View.VISIBLE

    /**
     * Converts dp to pixels, truncating, with the screen's density.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    fun show(srtUrl: String) {
        url = srtUrl
        val view = root ?: build().also { root = it; container.addView(it) }
        view.visibility = View.VISIBLE
        view.bringToFront()
        val cached = SubtitleCueCache.get(srtUrl)
        if (cached != null) {
            render(cached)
            return
        }
        status?.text = "Loading subtitle lines…"
        Thread {
            val cues = SubtitleCueCache.fetch(srtUrl)
            // Rendering happens on the UI thread, and only if the panel is still open for the same
            // subtitle.
            activity.runOnUiThread { if (url == srtUrl && root != null) render(cues) }
        }.start()
    }

    fun close() {
        // Returns early when the panel isn't open, so onClosed fires once per opening.
        val view = root ?: return
        root = null
        url = null
        container.removeView(view)
        onClosed()
    }

    private fun apply(cue: SubtitleCue) {
        // Position minus the line's own start: at 125000 ms with a line starting at 123500, the
        // offset 1500 shows that line now.
        val offset = getPositionMs() - cue.startMs
        SubtitleSettings.setSyncOffsetMs(activity, offset)
        onOffsetApplied(offset)
        close()
    }

    private fun render(cues: List<SubtitleCue>) {
        val rows = list ?: return
        // Old rows are removed so a render after a load replaces what was there.
        rows.removeAllViews()
        // An empty cue list is shown as a failed load.
        if (cues.isEmpty()) {
            status?.text = "Couldn't load this subtitle's lines"
            return
        }
        status?.text = "Pick the line being spoken now"
        val now = getPositionMs()
        val offset = SubtitleSettings.getSyncOffsetMs(activity)
        // The line shown nearest to now (cues are shown offset ms after their own time) and the lines around it.
        val center = cues.indices.minByOrNull { abs(cues[it].startMs + offset - now) } ?: 0
        var centerRow: View? = null
        for (i in (center - 7).coerceAtLeast(0) until (center + 8).coerceAtMost(cues.size)) {
            val cue = cues[i]
            val row = TextView(activity).apply {
                // Minutes are not wrapped into hours, so 3723000 ms shows as "62:03".
                text = String.format(Locale.US, "%d:%02d   %s", cue.startMs / 60_000, cue.startMs / 1000 % 60, cue.text.replace('\n', ' '))
                textSize = 16f
                setTextColor(Color.WHITE)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(dp(14), dp(8), dp(14), dp(8))
                isFocusable = true
                // Only the focused state has a background, so the highlight follows D-pad focus.
                background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
                        setColor(0x667BDCFF); cornerRadius = dp(8).toFloat()
                    })
                }
                setOnClickListener { apply(cue) }
                setOnKeyListener(backCloses)
            }
            rows.addView(row, LinearLayout.LayoutParams(dp(640), ViewGroup.LayoutParams.WRAP_CONTENT))
            if (i == center) centerRow = row
        }
        // Focus starts on the center line, so the nearest guess is one press of OK away.
        centerRow?.requestFocus()
    }

    /**
     * Closes on the key-up of BACK and consumes both its down and up events, so they do not reach
     * the views behind the panel.
     */
    private val backCloses = View.OnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) close()
        keyCode == KeyEvent.KEYCODE_BACK
    }

    private fun build(): LinearLayout {
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { setColor(0xE60C0E12.toInt()); cornerRadius = dp(16).toFloat() }
            setPadding(dp(20), dp(16), dp(20), dp(16))
            // The panel itself takes focus and back presses while no rows exist yet, such as
            // during a load.
            isFocusable = true
            setOnKeyListener(backCloses)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER,
            )
        }
        panel.addView(TextView(activity).apply { text = "Subtitle timing"; textSize = 18f; setTextColor(Color.WHITE) })
        status = TextView(activity).apply { textSize = 13f; setTextColor(0xB3FFFFFF.toInt()); setPadding(0, dp(4), 0, dp(10)) }
        panel.addView(status)
        list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        panel.addView(list)
        return panel
    }
}
