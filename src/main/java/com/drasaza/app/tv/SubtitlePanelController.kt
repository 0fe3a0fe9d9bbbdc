package com.drasaza.app.tv

import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drasaza.app.R
import com.drasaza.app.util.SubtitleFontManager
import com.drasaza.app.util.SubtitleSettings

/**
 * The side panel of subtitle settings (used when there is no unified menu): tracks, appearance
 * and timing, the identity the subtitles are searched under, and a live preview.
 */
class SubtitlePanelController(
    private val activity: AppCompatActivity,
    private val container: ViewGroup,
    private val callbacks: Callbacks,
) {
    interface Callbacks {
        fun getTrackLabels(): List<String>
        fun getCurrentTrackIndex(): Int
        fun getIdentityLabel(): String
        fun onSettingsChanged()
        fun onSearchSubtitle()
        fun onHidden()
        fun onSyncOverlayRequested()
        fun selectTrack(index: Int)
    }

    companion object {
        private val SIZES = floatArrayOf(18f, 20f, 24f, 28f, 32f, 36f, 42f)
        private val TEXT_COLORS = intArrayOf(0xFFFFFFFF.toInt(), 0xFFFFE14D.toInt(), 0xFF7BDCFF.toInt(), 0xFF82E0AD.toInt())
        private val BACKGROUNDS = intArrayOf(0x00000000, 0x80000000.toInt(), 0xFF000000.toInt())
        private val EDGES = listOf("outline", "shadow", "raised", "depressed", "none")

        @JvmStatic
        fun refreshPanel(controller: SubtitlePanelController) = controller.refresh()

        @JvmStatic
        fun restoreFocus(controller: SubtitlePanelController) {
            controller.options?.getChildAt(controller.focusRow.coerceAtLeast(0))?.requestFocus()
                ?: controller.categories?.getChildAt(controller.category.ordinal)?.requestFocus()
        }

        @JvmStatic
        fun closePanel(controller: SubtitlePanelController) {
            controller.root?.visibility = View.GONE
            controller.callbacks.onHidden()
        }
    }

    private enum class Category(val title: String) { TRACKS("Tracks"), APPEARANCE("Appearance"), TIMING("Timing") }

    private class Option(val label: String, val value: String?, val selected: Boolean, val step: ((Int) -> Unit)?, val action: (() -> Unit)?)

    private var root: View? = null
    private var categories: LinearLayout? = null
    private var options: LinearLayout? = null
    private var category = Category.TRACKS
    private var focusRow = -1
    private var visible = false

    val isVisible: Boolean get() = visible

    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    fun show() {
        val view = root ?: inflate()
        view.alpha = 1f
        view.visibility = View.VISIBLE
        view.bringToFront()
        visible = true
        focusRow = if (category == Category.TRACKS) callbacks.getCurrentTrackIndex() else 0
        refresh()
        view.post(SubtitlePanelTask(this, 1))
    }

    fun hide() {
        val view = root ?: return
        if (!visible) return
        visible = false
        view.animate().alpha(0f).setDuration(150).withEndAction(SubtitlePanelTask(this, 2)).start()
    }

    fun refresh() {
        val view = root ?: return
        view.findViewById<TextView>(R.id.subtitle_identity_label).text = callbacks.getIdentityLabel()
        val cats = categories ?: return
        cats.removeAllViews()
        Category.values().forEach { c ->
            cats.addView(row(c.title, null, c == category).apply {
                setOnFocusChangeListener { _, has -> if (has && category != c) { category = c; focusRow = -1; renderOptions() } }
                setOnClickListener { options?.getChildAt(0)?.requestFocus() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        renderOptions()
        renderPreview()
    }

    private fun inflate(): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.view_subtitle_settings_panel, container, false)
        container.addView(view)
        root = view
        categories = view.findViewById(R.id.subtitle_categories_container)
        options = view.findViewById(R.id.subtitle_options_container)
        view.findViewById<View>(R.id.subtitle_settings_backdrop).setOnClickListener { hide() }
        view.findViewById<View>(R.id.subtitle_search_button).apply {
            setOnClickListener { hide(); callbacks.onSearchSubtitle() }
            setOnKeyListener(backHides)
        }
        return view
    }

    private val backHides = View.OnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) hide()
        keyCode == KeyEvent.KEYCODE_BACK
    }

    private fun settingsChanged() {
        callbacks.onSettingsChanged()
        renderOptions()
        renderPreview()
    }

    private fun <T> cycle(values: List<T>, current: T, delta: Int): T =
        values[((values.indexOf(current).coerceAtLeast(0) + delta) % values.size + values.size) % values.size]

    private fun currentOptions(): List<Option> = when (category) {
        Category.TRACKS -> {
            val current = callbacks.getCurrentTrackIndex()
            callbacks.getTrackLabels().mapIndexed { i, label ->
                Option(label, null, i == current, null) { callbacks.selectTrack(i); root?.post(SubtitlePanelTask(this, 0)) }
            }
        }
        Category.APPEARANCE -> {
            val size = SubtitleSettings.getFontSizeSp(activity)
            val lift = SubtitleSettings.getElevationPaddingFraction(activity)
            listOf(
                Option("Text size", "◀ ${size.toInt()} ▶", false, { d ->
                    SubtitleSettings.setFontSizeSp(activity, cycle(SIZES.toList(), SIZES.minByOrNull { kotlin.math.abs(it - size) }!!, d)); settingsChanged()
                }, null),
                Option("Text colour", "◀ ▶", false, { d ->
                    SubtitleSettings.setTextColor(activity, cycle(TEXT_COLORS.toList(), SubtitleSettings.getTextColor(activity), d)); settingsChanged()
                }, null),
                Option("Background", "◀ ▶", false, { d ->
                    SubtitleSettings.setBackgroundColor(activity, cycle(BACKGROUNDS.toList(), SubtitleSettings.getBackgroundColor(activity), d)); settingsChanged()
                }, null),
                Option("Edge", "◀ ${SubtitleSettings.getEdgeType(activity)} ▶", false, { d ->
                    SubtitleSettings.setEdgeType(activity, cycle(EDGES, SubtitleSettings.getEdgeType(activity), d)); settingsChanged()
                }, null),
                Option("Position", "◀ ${(lift * 100).toInt()}% ▶", false, { d ->
                    SubtitleSettings.setElevationPaddingFraction(activity, (lift + 0.02f * d).coerceIn(0f, 0.3f)); settingsChanged()
                }, null),
            )
        }
        Category.TIMING -> {
            val off = SubtitleSettings.getSyncOffsetMs(activity)
            listOf(Option("Adjust timing  ▸", SubtitleSettings.formatSyncOffset(off), false, null) {
                hide(); callbacks.onSyncOverlayRequested()
            })
        }
    }

    private fun renderOptions() {
        val list = options ?: return
        val keep = list.focusedChild?.let { list.indexOfChild(it) } ?: focusRow
        list.removeAllViews()
        currentOptions().forEachIndexed { i, option ->
            list.addView(row(option.label, option.value, option.selected).apply {
                setOnClickListener { focusRow = i; option.action?.invoke() ?: option.step?.invoke(1) }
                setOnKeyListener { v, keyCode, event ->
                    val step = option.step
                    val delta = when (keyCode) { KeyEvent.KEYCODE_DPAD_LEFT -> -1; KeyEvent.KEYCODE_DPAD_RIGHT -> 1; else -> 0 }
                    when {
                        step != null && delta != 0 -> { if (event.action == KeyEvent.ACTION_DOWN) { focusRow = i; step(delta) }; true }
                        else -> backHides.onKey(v, keyCode, event)
                    }
                }
            })
        }
        if (keep >= 0 && visible) list.getChildAt(keep.coerceAtMost(list.childCount - 1))?.requestFocus()
    }

    private fun renderPreview() {
        val preview = root?.findViewById<TextView>(R.id.subtitle_preview_text) ?: return
        preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, SubtitleSettings.getFontSizeSp(activity))
        preview.setTextColor(SubtitleSettings.getTextColor(activity))
        preview.setBackgroundColor(SubtitleSettings.getBackgroundColor(activity))
        preview.typeface = SubtitleFontManager.typeface(activity)
        if (SubtitleSettings.getEdgeType(activity) == "none") preview.setShadowLayer(0f, 0f, 0f, 0)
        else preview.setShadowLayer(4f, 2f, 2f, Color.BLACK)
    }

    private fun row(label: String, value: String?, selected: Boolean) = TextView(activity).apply {
        text = if (value == null) label else "$label   $value"
        textSize = 16f
        setTextColor(Color.WHITE)
        setPadding(dp(14), dp(10), dp(14), dp(10))
        isFocusable = true
        isSelected = selected
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), activity.getDrawable(R.drawable.subtitle_row_focused))
            addState(intArrayOf(android.R.attr.state_selected), activity.getDrawable(R.drawable.subtitle_row_selected))
            addState(intArrayOf(), activity.getDrawable(R.drawable.subtitle_row_idle))
        }
    }
}
