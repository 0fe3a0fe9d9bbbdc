package com.drasaza.app.tv

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import com.drasaza.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The controls as a user works them with remote keys: overlay, seek, dock, menus, playlist, next/previous. */
@RunWith(RobolectricTestRunner::class)
class ControlsJobsTest {
    private val server = StreamServer()
    private val dart = DartSide(mapOf("torrentPlaybackProgress" to true)).also { it.start() }

    @After
    fun stop() = server.close()

    private fun episode(i: Int, title: String, seconds: Int = 600) = mapOf(
        "id" to "e$i", "title" to title, "url" to "${server.baseUrl}/e$i-${seconds}s.wav", "index" to i,
        "season" to 1, "episode" to i + 1,
    )

    private fun open(vararg items: Map<String, Any?>, type: String = "series", extra: Map<String, Any?> = emptyMap()) =
        dart.openPlayer(mapOf("contentType" to type, "title" to "Harbour Lights", "items" to items.toList()) + extra).get()
            .also { p -> assertTrue(runUntil { p.player?.isPlaying == true }) }

    private val AndroidTvTorrentPlayerActivity.focused get() = window.decorView.findFocus()
    private val AndroidTvTorrentPlayerActivity.texts get() = window.decorView.visibleTexts()

    /** Moves focus with the D-pad ([key]) until the focused view is [wanted], then presses OK. */
    private fun AndroidTvTorrentPlayerActivity.choose(key: Int, wanted: (View) -> Boolean) {
        repeat(20) { if (focused?.let(wanted) != true) press(key) }
        assertTrue("focus on ${focused?.visibleTexts()}", focused?.let(wanted) == true)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    private fun AndroidTvTorrentPlayerActivity.choose(id: Int) = choose(KeyEvent.KEYCODE_DPAD_RIGHT) { it.id == id }

    /** In the open menu: into its choices column, then down to the row that reads [label]. */
    private fun AndroidTvTorrentPlayerActivity.pickInMenu(label: String) {
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        choose(KeyEvent.KEYCODE_DPAD_DOWN) { v -> v.visibleTexts().any { it.endsWith(label) } }
    }

    @Test
    fun aKeyShowsTheControlsOkPausesAndTheyHideAfterFourSeconds() {
        val p = open(episode(0, "Pilot"), episode(1, "Low Tide"), extra = mapOf("startIndex" to 1))
        p.sendBroadcast(
            Intent("com.drasaza.app.tv.UPDATE_EPISODE_METADATA").putExtra("showName", "Harbour Lights"))
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(p.controlsMenuVisible)
        assertEquals(R.id.drasaza_pause_button, p.focused?.id)
        assertTrue(p.texts.toString(), p.texts.containsAll(listOf("Harbour Lights — Low Tide", "S01 · E02")))
        p.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(p.player!!.isPlaying)
        assertEquals("Play", p.pauseButton!!.text.toString())
        p.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(p.player!!.isPlaying)
        assertEquals("Pause", p.pauseButton!!.text.toString())
        advance(4_500)
        assertFalse(p.controlsMenuVisible)
        p.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(p.controlsMenuVisible)
        p.press(KeyEvent.KEYCODE_BACK)
        assertFalse(p.controlsMenuVisible)
    }

    @Test
    fun scrubKeysAndTheTenSecondButtonsMoveThePosition() {
        val p = open(mapOf("id" to "m0", "title" to "Night Train", "url" to "${server.baseUrl}/m-600s.wav"), type = "movie")
        advance(20_000)
        p.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(p.seekbarVisible)
        assertEquals("10:00", p.seekbarTotalTime.text.toString())
        advance(1_000)
        assertTrue(p.player!!.currentPosition in 30_000..32_000)
        assertTrue(p.texts.toString(), p.texts.any { it.matches(Regex("\\+\\d+s")) })
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("10:00", p.findViewById<android.widget.TextView>(R.id.drasaza_time_total).text.toString())
        val before = p.player!!.currentPosition
        p.choose(R.id.ott_seek_back_button)
        assertTrue(p.player!!.currentPosition < before - 7_000)
        assertTrue(p.texts.toString(), p.texts.contains("−10s"))
    }

    @Test
    fun dockButtonsOpenTheMenuAtTheirSectionAndAChoiceTakesEffect() {
        val p = open(mapOf("id" to "m0", "title" to "Night Train", "url" to "${server.baseUrl}/m-600s.wav"), type = "movie")
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_speed_button)
        assertTrue(p.unifiedMenu!!.isVisible)
        assertEquals("Speed  ▸", p.focused!!.visibleTexts().first())
        p.pickInMenu("1.5×")
        val at = p.player!!.currentPosition
        advance(10_000)
        assertTrue(p.player!!.currentPosition - at in 14_000..16_000)
        p.press(KeyEvent.KEYCODE_BACK)
        assertFalse(p.unifiedMenu!!.isVisible)
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_night_mode_button)
        assertEquals("Night mode  ▸", p.focused!!.visibleTexts().first())
        p.pickInMenu("Medium")
        p.press(KeyEvent.KEYCODE_BACK)
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Night Medium", p.findViewById<android.widget.TextView>(R.id.drasaza_night_mode_button).text.toString())
        p.choose(R.id.drasaza_aspect_button)
        assertEquals("Cover", p.findViewById<android.widget.TextView>(R.id.drasaza_aspect_button).text.toString())
    }

    @Test
    fun thePlaylistShowsTheSeasonInTheGuideSkinAndAClickPlaysThatEpisode() {
        val p = open(episode(0, "Pilot"), episode(1, "Low Tide"), episode(2, "Storm"))
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_playlist_button)
        assertTrue(p.playlistVisible)
        assertTrue(p.findViewById<View>(R.id.gd_show_title) != null)
        assertTrue(p.texts.toString(), p.texts.containsAll(listOf("S1", "Low Tide", "Storm")))
        p.choose(KeyEvent.KEYCODE_DPAD_RIGHT) { v -> v.visibleTexts().any { it.contains("Storm") } }
        assertTrue(runUntil { p.currentIndex == 2 && p.player?.isPlaying == true })
        assertFalse(p.playlistVisible)
    }

    @Test
    fun nextAndPreviousPlayTheNeighbourAndNextAtTheEndSaysSo() {
        val p = open(episode(0, "Pilot"), episode(1, "Low Tide"))
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_next_button)
        assertTrue(runUntil { p.currentIndex == 1 && p.player?.isPlaying == true })
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_next_button)
        assertEquals("End of playlist", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(KeyEvent.KEYCODE_DPAD_LEFT) { it.id == R.id.drasaza_prev_button }
        assertTrue(runUntil { p.currentIndex == 0 && p.player?.isPlaying == true })
    }

    @Test
    fun upNextCountsDownNearTheEndThenPlaysTheNextEpisode() {
        val p = open(episode(0, "Pilot", 320) + ("resumePositionMs" to 300_000), episode(1, "Low Tide"))
        assertTrue(runUntil { p.upNextVisible.also { if (!it) advance(1_000) } })
        assertTrue(p.texts.toString(), p.texts.any { it.contains("Low Tide") } && p.texts.any { it.startsWith("Starting in ") })
        assertTrue(runUntil { (p.currentIndex == 1 && p.player?.isPlaying == true).also { if (!it) advance(1_000) } })
        assertFalse(p.upNextVisible)
    }

    @Test
    fun withoutTheMenuSpeedCyclesAndItsPillGoes() {
        val p = open(mapOf("id" to "m0", "title" to "Night Train", "url" to "${server.baseUrl}/m-600s.wav"), type = "movie")
        p.unifiedMenu = null
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_speed_button)
        assertTrue(p.texts.toString(), p.texts.contains("Speed 1.25×"))
        advance(2_000)
        assertFalse(p.texts.contains("Speed 1.25×"))
    }
}
