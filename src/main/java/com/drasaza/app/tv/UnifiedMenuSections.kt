/*
 * Builds the row models that the unified menu shows for its audio, playback and subtitle
 * appearance sections. Column 2 lists each setting with its current value. The focus index into
 * that list picks which choices fill column 3, and any other or out-of-range index falls back to
 * the first setting's choices. Choice rows call back with an index or value, and the caller
 * re-renders. Appearance rows read the stored values once, when they are built, and step from
 * those values, so they must be rebuilt after each change before they can step again.
 */
package com.drasaza.app.tv

import android.content.Context
import com.drasaza.app.util.SubtitleSettings
import java.util.Locale

/**
 * Rows and columns of the unified menu's own sections: "audio" (track, night mode), "playback"
 * (speed, shuffle, sleep timer) and the subtitle appearance rows of the "subs" section. Choices
 * come in as labels and a current index; the callbacks do the work, and the menu re-renders after.
 */
object UnifiedMenuSections {
    /**
     * Colours are ARGB ints compared by equality with the stored colour; a stored colour not
     * listed here shows as "Custom".
     */
    private val TEXT_COLORS = listOf("White" to 0xFFFFFFFF.toInt(), "Yellow" to 0xFFFFEB3B.toInt(), "Cyan" to 0xFF4DD0E1.toInt(), "Green" to 0xFF81C784.toInt())
    private val BACKGROUNDS = listOf("None" to 0x00000000, "Dim" to 0x80000000.toInt(), "Black" to 0xFF000000.toInt())
    /**
     * These names match the edge types that SubtitleSettings accepts, and their order is the order
     * that ◀/▶ cycles through.
     */
    private val EDGES = listOf("none", "outline", "shadow", "raised", "depressed")

    /** One row per label, the current one selected; OK on a row passes its index to [onPick]. */
    fun choiceRows(labels: List<String>, current: Int, onPick: (Int) -> Unit): List<UnifiedMenuController.Row> =
        labels.mapIndexed { index, label -> mrow(label, selected = index == current, select = { onPick(index) }) }

    /** Audio: the track column and the night-mode column. */
    fun audioModel(
        col1: List<UnifiedMenuController.Row>, focus: Int,
        tracks: List<String>, currentTrack: Int, onTrack: (Int) -> Unit,
        nightModes: List<String>, nightMode: Int, onNightMode: (Int) -> Unit,
    ): UnifiedMenuController.Model {
        val col2 = listOf(
            mrow("Track", tracks.getOrNull(currentTrack) ?: "Default", sub = true, tag = "track"),
            mrow("Night mode", nightModes.getOrNull(nightMode), sub = true, tag = "night"),
        )
        // Only a focus on the night row switches column 3; a focus on the track row, or an index
        // past the list, shows the track choices.
        val night = col2.getOrNull(focus)?.tag == "night"
        return UnifiedMenuController.Model(
            col1 = col1,
            col2 = col2,
            col3Heading = if (night) "Night mode" else "Audio track",
            col3 = if (night) choiceRows(nightModes, nightMode, onNightMode) else choiceRows(tracks, currentTrack, onTrack),
        )
    }

    /** Playback: speed, shuffle (once, or on every next item) and the sleep timer. */
    fun playbackModel(
        col1: List<UnifiedMenuController.Row>, focus: Int,
        speeds: List<Float>, speed: Float, onSpeed: (Float) -> Unit,
        continuousShuffle: Boolean, onShuffleOnce: () -> Unit, onContinuousShuffle: (Boolean) -> Unit,
        sleep: TvSleepTimerController,
    ): UnifiedMenuController.Model {
        val col2 = listOf(
            mrow("Speed", speedLabel(speed), sub = true, tag = "speed"),
            mrow("Shuffle", if (continuousShuffle) "Continuous" else "Off", sub = true, tag = "shuffle"),
            mrow("Sleep timer", sleep.sleepTimerValueLabel(), sub = true, tag = "sleep"),
        )
        // A focus on speed, or an index outside col2, lands in the else branch. There, when the
        // current speed is not among the speeds, indexOf gives -1 and no row is selected.
        return when (col2.getOrNull(focus)?.tag) {
            "shuffle" -> UnifiedMenuController.Model(col1, col2 = col2, col3Heading = "Shuffle", col3 = listOf(
                mrow("Play random once", isAction = true, select = onShuffleOnce),
                mrow("Shuffle continuously", checked = continuousShuffle, select = { onContinuousShuffle(!continuousShuffle) }),
            ))
            "sleep" -> UnifiedMenuController.Model(col1, col2 = col2, col3Heading = "Sleep timer", col3 = sleepRows(sleep))
            else -> UnifiedMenuController.Model(col1, col2 = col2, col3Heading = "Speed",
                col3 = choiceRows(speeds.map(::speedLabel), speeds.indexOf(speed), { onSpeed(speeds[it]) }))
        }
    }

    /**
     * Only "Off" and "End of episode" can show as selected; the minute rows start a new countdown
     * and never show a selection.
     */
    fun sleepRows(sleep: TvSleepTimerController): List<UnifiedMenuController.Row> = buildList {
        add(mrow("Off", selected = sleep.sleepTimerMode == SleepTimerMode.OFF, select = { sleep.cancelSleepTimer(true) }))
        add(mrow("End of episode", selected = sleep.sleepTimerMode == SleepTimerMode.END_OF_ITEM, select = { sleep.armSleepAtEndOfItem() }))
        sleep.sleepTimerMinuteOptions.forEach { minutes ->
            add(mrow("$minutes min", select = { sleep.startSleepCountdown(minutes) }))
        }
    }

    /** Subtitle look, changed live with ◀/▶: size, colour, background, edge and height; [onChange] applies it. */
    fun appearanceRows(context: Context, onChange: () -> Unit): List<UnifiedMenuController.Row> {
        val size = SubtitleSettings.getFontSizeSp(context)
        val color = TEXT_COLORS.indexOfFirst { it.second == SubtitleSettings.getTextColor(context) }
        val background = BACKGROUNDS.indexOfFirst { it.second == SubtitleSettings.getBackgroundColor(context) }
        val edge = EDGES.indexOf(SubtitleSettings.getEdgeType(context))
        val elevation = SubtitleSettings.getElevationPaddingFraction(context)
        // The index wraps both ways: with 4 colours, index 3 plus 1 gives 0. For "Custom" (index
        // -1), ▶ gives floorMod(0, 4) = 0 (White) and ◀ gives floorMod(-2, 4) = 2 (Cyan).
        fun <T> cycle(list: List<T>, index: Int, delta: Int): T = list[Math.floorMod(index + delta, list.size)]
        // Each step writes the new value first and only then calls onChange, so the re-render
        // reads the updated setting.
        fun stepRow(title: String, value: String, change: (Int) -> Unit) =
            mrow(title, value, step = true, stepCallback = { delta -> change(delta); onChange() })
        // Size moves 2 sp per step, clamped to 12..48, so 24 goes to 26 or 22, and 47 goes only to
        // 48.
        return listOf(
            stepRow("Size", "${size.toInt()} sp") { SubtitleSettings.setFontSizeSp(context, (size + 2f * it).coerceIn(12f, 48f)) },
            stepRow("Colour", TEXT_COLORS.getOrNull(color)?.first ?: "Custom") { SubtitleSettings.setTextColor(context, cycle(TEXT_COLORS, color, it).second) },
            stepRow("Background", BACKGROUNDS.getOrNull(background)?.first ?: "Custom") {
                SubtitleSettings.setBackgroundColor(context, cycle(BACKGROUNDS, background, it).second)
            },
            stepRow("Edge", EDGES.getOrElse(edge) { "outline" }.replaceFirstChar { it.titlecase(Locale.US) }) {
                SubtitleSettings.setEdgeType(context, cycle(EDGES, edge, it))
            },
            stepRow("Height", "${(elevation * 100).toInt()} %") {
                // Height moves by 0.02 of the view height per step, clamped to the same 0..0.5
                // range that getElevationPaddingFraction enforces on read.
                SubtitleSettings.setElevationPaddingFraction(context, (elevation + 0.02f * it).coerceIn(0f, 0.5f))
            },
        )
    }

    /**
     * Whole speeds drop the decimals, so 1.0 gives "1×" while 1.5 gives "1.5×".
     */
    private fun speedLabel(speed: Float): String = if (speed == speed.toInt().toFloat()) "${speed.toInt()}×" else "$speed×"
}
