/*
 * Drives the TV player with remote keys the way a user would. It plays against a local
 * StreamServer that serves WAV items whose length is in the path (m-600s.wav shows 10:00), and a
 * DartSide that answers torrentPlaybackProgress with true. Each test opens the player and waits
 * until it plays. It then moves focus with D-pad presses, pushes the clock with advance and polls
 * with runUntil. Finally it checks visible texts, focus, position and the calls the Dart side
 * recorded. Menu rows read "Label  ▸" followed by the current choice, which the helpers match with
 * endsWith.
 */
package com.drasaza.app.tv

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import com.drasaza.app.R
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.MethodChannel
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The controls as a user works them with remote keys: overlay, seek, dock, menus, playlist, next/previous, sleep, skip, pill. */
@RunWith(RobolectricTestRunner::class)
class ControlsJobsTest {
    private val server = StreamServer()
    /**
     * Answering progress reports with true lets the player keep sending them; the sleep tests
     * count these calls.
     */
    private val dart = DartSide(mapOf("torrentPlaybackProgress" to true)).also { it.start() }

    @After
    fun stop() = server.close()

    /**
     * The seconds in the URL set the item's length. Episode numbers are index + 1, so index 1
     * shows as S01 · E02.
     */
    private fun episode(i: Int, title: String, seconds: Int = 600) = mapOf(
        "id" to "e$i", "title" to title, "url" to "${server.baseUrl}/e$i-${seconds}s.wav", "index" to i,
        "season" to 1, "episode" to i + 1,
    )

    /** Opens the player and waits until it plays; the returned controller drives its lifecycle. */
    private fun launch(vararg items: Map<String, Any?>, type: String = "series", extra: Map<String, Any?> = emptyMap()) =
        dart.openPlayer(mapOf("contentType" to type, "title" to "Harbour Lights", "items" to items.toList()) + extra)
            .also { controller -> assertTrue(runUntil { controller.get().player?.isPlaying == true }) }

    /**
     * Like launch, but returns the activity rather than its lifecycle controller.
     */
    private fun open(vararg items: Map<String, Any?>, type: String = "series", extra: Map<String, Any?> = emptyMap()) =
        launch(*items, type = type, extra = extra).get()

    private val AndroidTvTorrentPlayerActivity.focused get() = window.decorView.findFocus()
    private val AndroidTvTorrentPlayerActivity.texts get() = window.decorView.visibleTexts()

    /** Moves focus with the D-pad ([key]) until the focused view is [wanted], then presses OK. */
    private fun AndroidTvTorrentPlayerActivity.choose(key: Int, wanted: (View) -> Boolean) {
        // Presses at most 20 times and stops pressing once the wanted view has focus. The
        // assertion then names the focused texts when focus never got there.
        repeat(20) { if (focused?.let(wanted) != true) press(key) }
        assertTrue("focus on ${focused?.visibleTexts()}", focused?.let(wanted) == true)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /**
     * Dock buttons sit in a row, so moving right reaches any of them.
     */
    private fun AndroidTvTorrentPlayerActivity.choose(id: Int) = choose(KeyEvent.KEYCODE_DPAD_RIGHT) { it.id == id }

    /** In the open menu: into its choices column, then down to the row that reads [label]. */
    private fun AndroidTvTorrentPlayerActivity.pickInMenu(label: String) {
        // The first press moves from the section column into the choices column.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        choose(KeyEvent.KEYCODE_DPAD_DOWN) { v -> v.visibleTexts().any { it.endsWith(label) } }
    }

    @Test
    fun aKeyShowsTheControlsOkPausesAndTheyHideAfterFourSeconds() {
        // startIndex 1 starts on Low Tide. The broadcast adds the show name, so the header reads
        // "Harbour Lights — Low Tide".
        val p = open(episode(0, "Pilot"), episode(1, "Low Tide"), extra = mapOf("startIndex" to 1))
        p.sendBroadcast(
            Intent("com.drasaza.app.tv.UPDATE_EPISODE_METADATA").putExtra("showName", "Harbour Lights"))
        // The first key only shows the controls and focuses Pause; it does not pause.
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
        // 4.5 s is past the 4 s hide delay.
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
        // After 20 s of play, one Right press (controls hidden) shows the seekbar and jumps ahead.
        // 20 s + 1 s more play + 10 s gives about 31 s, inside 30 to 32 s.
        advance(20_000)
        p.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(p.seekbarVisible)
        assertEquals("10:00", p.seekbarTotalTime.text.toString())
        advance(1_000)
        assertTrue(p.player!!.currentPosition in 30_000..32_000)
        assertTrue(p.texts.toString(), p.texts.any { it.matches(Regex("\\+\\d+s")) })
        // Up shows the full controls, whose total time must agree with the seekbar's.
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("10:00", p.findViewById<android.widget.TextView>(R.id.drasaza_time_total).text.toString())
        val before = p.player!!.currentPosition
        p.choose(R.id.ott_seek_back_button)
        // The 10 s back button, less any play in between, must land at least 7 s earlier. Its
        // label uses a typographic minus sign, not a hyphen.
        assertTrue(p.player!!.currentPosition < before - 7_000)
        assertTrue(p.texts.toString(), p.texts.contains("−10s"))
    }

    @Test
    fun dockButtonsOpenTheMenuAtTheirSectionAndAChoiceTakesEffect() {
        val p = open(mapOf("id" to "m0", "title" to "Night Train", "url" to "${server.baseUrl}/m-600s.wav"), type = "movie")
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        // The speed button opens the shared menu focused on its own section.
        p.choose(R.id.drasaza_speed_button)
        assertTrue(p.unifiedMenu!!.isVisible)
        assertEquals("Speed  ▸", p.focused!!.visibleTexts().first())
        p.pickInMenu("1.5×")
        val at = p.player!!.currentPosition
        advance(10_000)
        // At 1.5×, 10 s of clock gives about 15 s of media, checked within 14 to 16 s.
        assertTrue(p.player!!.currentPosition - at in 14_000..16_000)
        p.press(KeyEvent.KEYCODE_BACK)
        assertFalse(p.unifiedMenu!!.isVisible)
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_night_mode_button)
        assertEquals("Night mode  ▸", p.focused!!.visibleTexts().first())
        p.pickInMenu("Medium")
        p.press(KeyEvent.KEYCODE_BACK)
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        // The chosen night level shows on the dock button itself.
        assertEquals("Night Medium", p.findViewById<android.widget.TextView>(R.id.drasaza_night_mode_button).text.toString())
        p.choose(R.id.drasaza_aspect_button)
        // One press of the aspect button shows Cover.
        assertEquals("Cover", p.findViewById<android.widget.TextView>(R.id.drasaza_aspect_button).text.toString())
    }

    @Test
    fun thePlaylistShowsTheSeasonInTheGuideSkinAndAClickPlaysThatEpisode() {
        val p = open(episode(0, "Pilot"), episode(1, "Low Tide"), episode(2, "Storm"))
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_playlist_button)
        assertTrue(p.playlistVisible)
        // gd_show_title only exists in the guide-style playlist, and S1 is the season tab.
        assertTrue(p.findViewById<View>(R.id.gd_show_title) != null)
        assertTrue(p.texts.toString(), p.texts.containsAll(listOf("S1", "Low Tide", "Storm")))
        p.choose(KeyEvent.KEYCODE_DPAD_RIGHT) { v -> v.visibleTexts().any { it.contains("Storm") } }
        // Choosing Storm plays index 2 and closes the playlist.
        assertTrue(runUntil { p.currentIndex == 2 && p.player?.isPlaying == true })
        assertFalse(p.playlistVisible)
    }

    @Test
    fun aCollectionsOwnGroupsShowAsTabsInThePlaylist() {
        val films = (0..2).map { mapOf("id" to "f$it", "title" to "Film $it", "url" to "${server.baseUrl}/f$it-600s.wav", "index" to it) }
        // Given collectionGroups, the playlist shows them as tabs named in capitals with their
        // item counts.
        val p = open(*films.toTypedArray(), type = "collection", extra = mapOf("collectionGroups" to listOf(
            mapOf("name" to "Trilogy", "fileIndices" to listOf(0, 1)), mapOf("name" to "Bonus", "fileIndices" to listOf(2)))))
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_playlist_button)
        assertTrue(p.texts.toString(), p.texts.containsAll(listOf("TRILOGY (2)", "BONUS (1)")))
    }

    @Test
    fun nextAndPreviousPlayTheNeighbourAndNextAtTheEndSaysSo() {
        val p = open(episode(0, "Pilot"), episode(1, "Low Tide"))
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_next_button)
        assertTrue(runUntil { p.currentIndex == 1 && p.player?.isPlaying == true })
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_next_button)
        // Next on the last item shows this toast instead of moving.
        assertEquals("End of playlist", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        // Previous sits left of the focused button, so focus moves left to reach it.
        p.choose(KeyEvent.KEYCODE_DPAD_LEFT) { it.id == R.id.drasaza_prev_button }
        assertTrue(runUntil { p.currentIndex == 0 && p.player?.isPlaying == true })
    }

    @Test
    fun upNextCountsDownNearTheEndThenPlaysTheNextEpisode() {
        // A 320 s episode resumed at 300 s is 20 s from its end. Each failed poll advances a
        // second until Up Next shows, then until it has started the next episode.
        val p = open(episode(0, "Pilot", 320) + ("resumePositionMs" to 300_000), episode(1, "Low Tide"))
        assertTrue(runUntil { p.upNextVisible.also { if (!it) advance(1_000) } })
        assertTrue(p.texts.toString(), p.texts.any { it.contains("Low Tide") } && p.texts.any { it.startsWith("Starting in ") })
        assertTrue(runUntil { (p.currentIndex == 1 && p.player?.isPlaying == true).also { if (!it) advance(1_000) } })
        assertFalse(p.upNextVisible)
    }

    @Test
    fun withoutTheMenuSpeedCyclesAndItsPillGoes() {
        val p = open(mapOf("id" to "m0", "title" to "Night Train", "url" to "${server.baseUrl}/m-600s.wav"), type = "movie")
        // Without the shared menu, the speed button cycles the speed itself and shows a pill that
        // is gone after 2 s.
        p.unifiedMenu = null
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_speed_button)
        assertTrue(p.texts.toString(), p.texts.contains("Speed 1.25×"))
        advance(2_000)
        assertFalse(p.texts.contains("Speed 1.25×"))
    }

    /** The shown menu row that reads [label], focused as the D-pad leaves it (the menu's refocus reads currentFocus). */
    private fun AndroidTvTorrentPlayerActivity.focusRow(label: String) {
        // Checks children before the view itself, so it returns the innermost matching row rather
        // than a container around it.
        fun find(v: View): View? = (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            ?: v.takeIf { it.isFocusable && it.isShown && it.visibleTexts().any { t -> t.endsWith(label) } }
        repeat(2) { find(window.decorView)!!.requestFocus(); advance(100) } // the second after the re-render
    }

    @Test
    fun shuffleFromTheMenuPlaysAnotherEpisodeAndTheAudioButtonOpensAudio() {
        val p = open(episode(0, "Pilot"), episode(1, "Low Tide"), episode(2, "Storm"))
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_audio_button)
        // The audio and shuffle buttons each open the menu at their own section.
        assertEquals("Track  ▸", p.focused!!.visibleTexts().first())
        p.press(KeyEvent.KEYCODE_BACK)
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_random_button)
        assertEquals("Shuffle  ▸", p.focused!!.visibleTexts().first())
        p.pickInMenu("Play random once  ▸")
        // Playing a random episode must leave index 0.
        assertTrue(runUntil { p.currentIndex != 0 && p.player?.isPlaying == true })
    }

    @Test
    fun randomOnASeriesWithAResolverFetchesAndPlaysAGuideEpisode() {
        // Answers a fetch for episode e with one direct source and a single item whose URL is that
        // of episode index e − 1.
        val dart = DartSide(mapOf("torrentPlaybackProgress" to true, "requestEpisodeFetch" to { call: MethodCall ->
            val e = call.argument<Int>("episode")!!
            val source = mapOf("name" to "E$e", "direct_url" to "${server.baseUrl}/e${e - 1}-600s.wav", "stream_type" to "directUrl")
            mapOf("stremioSources" to listOf(source), "items" to listOf(episode(e - 1, "Guide $e")))
        })).also { it.start() }
        val p = dart.openPlayer(mapOf("contentType" to "series", "hasPlaylistResolver" to true, "items" to listOf(episode(0, "Pilot")))).get()
        assertTrue(runUntil { p.player?.isPlaying == true })
        // Sends three guide episodes, S1 E1 to E3, as a JSON string.
        dart.call("updateEpisodeMetadata", mapOf("guideEpisodes" to (1..3).joinToString(",", "[", "]") { """{"season":1,"episode":$it}""" }))
        assertTrue(runUntil { p.payload.guideEpisodes.size == 3 })
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_random_button)
        p.pickInMenu("Play random once  ▸")
        // The random pick fetches another guide episode and replaces the items with it, so the one
        // left is not episode 1.
        assertTrue(runUntil { p.payload.items.single().episode != 1 && p.player?.isPlaying == true })
        assertEquals(1, dart.callsOf("requestEpisodeFetch").size)
    }

    @Test
    fun theSleepTimerSetInTheMenuPausesWhenItFiresAndReadsOffAgain() {
        // A 1,000 s episode outlasts the 15-minute timer.
        val p = open(episode(0, "Pilot", 1_000))
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_speed_button)
        p.focusRow("Sleep timer  ▸")
        // Focusing the Sleep timer row shows its choices beside it.
        assertTrue(p.texts.toString(), p.texts.containsAll(listOf("End of episode", "90 min")))
        p.pickInMenu("15 min")
        p.focusRow("Sleep timer  ▸")
        assertEquals(listOf("Sleep timer  ▸", "15 min"), p.focused!!.visibleTexts())
        p.press(KeyEvent.KEYCODE_BACK)
        // Still playing at 14 min; paused once 15 min have passed.
        advance(14 * 60_000L)
        assertTrue(p.player!!.isPlaying)
        advance(60_000)
        assertFalse(p.player!!.isPlaying)
        assertTrue(p.sleepStopLatched)
        val last = dart.callsOf("torrentPlaybackProgress").last()
        // The last progress report carries the paused position and isPlaying false.
        assertEquals(p.player!!.currentPosition.toInt() to false, last.argument<Int>("positionMs") to last.argument<Boolean>("isPlaying"))
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_speed_button)
        p.focusRow("Sleep timer  ▸")
        // Once the timer has fired, its row reads Off again.
        assertEquals(listOf("Sleep timer  ▸", "Off"), p.focused!!.visibleTexts())
    }

    @Test
    fun aSleepTimerStillSetWhenThePlayerClosesSendsNothingLater() {
        val controller = launch(episode(0, "Pilot", 1_000))
        val p = controller.get()
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_speed_button)
        p.focusRow("Sleep timer  ▸")
        p.pickInMenu("15 min")
        // Destroying the activity while the timer is set must cancel it. Idling 200 ms lets
        // pending work finish before the calls are counted.
        controller.pause().stop().destroy()
        runUntil(200) { false }
        val sent = dart.callsOf("torrentPlaybackProgress").size
        advance(15 * 60_000L)
        assertEquals(sent, dart.callsOf("torrentPlaybackProgress").size)
    }

    @Test
    fun sleepAtTheEndOfTheEpisodeStopsThereInsteadOfPlayingTheNext() {
        val p = open(episode(0, "Pilot", 320), episode(1, "Low Tide", 320))
        p.press(KeyEvent.KEYCODE_DPAD_UP)
        p.choose(R.id.drasaza_speed_button)
        p.focusRow("Sleep timer  ▸")
        p.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // "End of episode" sits above the default choice, so the search moves up.
        p.choose(KeyEvent.KEYCODE_DPAD_UP) { v -> v.visibleTexts().any { it.endsWith("End of episode") } }
        p.press(KeyEvent.KEYCODE_BACK)
        // 330 s is past both the 320 s end and the point where Up Next would start the next
        // episode.
        repeat(330) { advance(1_000) } // past the point where Up Next would play the next one
        assertTrue(p.sleepStopLatched)
        assertEquals(0, p.currentIndex)
        assertFalse(p.player!!.isPlaying)
    }

    @Test
    fun insideTheIntroTheSkipButtonTakesFocusAndOkSkipsIt_alsoAfterAStaleFetch() {
        // The first /segments request blocks on the latch until released; every request is
        // answered with an intro from 0 to 90 s.
        val hits = AtomicInteger()
        val held = CountDownLatch(1)
        val segments = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/segments") { ex ->
                if (hits.incrementAndGet() == 1) held.await()
                val body = """{"intro":{"start_ms":0,"end_ms":90000}}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // The system property points the segment lookup at this server.
        System.setProperty("drasaza.skipSegments.introdb.baseUrl", "http://127.0.0.1:${segments.address.port}")
        try {
            profile("player_skip_segments_enabled" to true, "player_skip_segment_provider" to "introdb")
            val p = open(episode(0, "Pilot"), extra = mapOf("imdbId" to "tt0903747"))
            val skip = p.skipSegmentButton
            assertTrue(runUntil { (hits.get() == 1).also { if (!it) advance(1_000) } })
            // The first answer comes back after the setting went off, so it no longer matches and is dropped.
            profile("player_skip_segments_enabled" to false, "player_skip_segment_provider" to "introdb")
            held.countDown()
            // Waits until the fetch job has finished and cleared.
            runUntil(3_000) { p.skipSegmentController.skipSegmentFetchJob == null }
            // Turning the setting back on starts a new fetch, which is answered at once.
            profile("player_skip_segments_enabled" to true, "player_skip_segment_provider" to "introdb")
            assertTrue(runUntil { (skip.visibility == View.VISIBLE).also { if (!it) advance(1_000) } })
            assertEquals("Skip intro »", skip.text.toString())
            assertEquals(skip, p.focused)
            // OK on the skip button jumps to at least 90 s, keeps playing and hides the button.
            p.press(KeyEvent.KEYCODE_DPAD_CENTER)
            assertTrue(p.player!!.currentPosition >= 90_000)
            assertTrue(p.player!!.isPlaying)
            assertEquals(View.GONE, skip.visibility)
        } finally {
            // Releases the latch so the blocked server thread can end, stops the server and clears
            // the property for later tests.
            held.countDown()
            segments.stop(0)
            System.clearProperty("drasaza.skipSegments.introdb.baseUrl")
        }
    }

    @Test
    fun aSourceSwitchPillStaysWhileTheDartSideResolvesAndItsOutcomeGoes() {
        var resolve: MethodChannel.Result? = null
        val movie = mapOf("id" to "m0", "title" to "Night Train", "url" to "${server.baseUrl}/a-600s.wav")
        val p = open(movie, type = "movie", extra = mapOf("sources" to listOf(
            mapOf("name" to "A", "direct_url" to "${server.baseUrl}/a-600s.wav", "stream_type" to "directUrl"),
            mapOf("name" to "B", "infohash" to "b0"),
        )))
        // Holds the source-resolve request unanswered and answers every other call on the channel
        // with true.
        dart.launcher.flutterEngine!!.dartExecutor.binaryMessenger.setDartHandler(com.drasaza.app.MainActivity.TV_PLAYER_CHANNEL) { call, result ->
            if (call.method == "requestStremioSourceResolve") resolve = result else result.success(true)
        }
        // Down shows the controls; the sources entry is either the dock button or the badge.
        p.press(KeyEvent.KEYCODE_DPAD_DOWN)
        (p.ottSourcesButton ?: p.stremioSourceBadge).performClick()
        advance(300)
        // The tag source:1 is B, which has only an infohash and so must be resolved on the Dart
        // side.
        p.window.decorView.findViewWithTag<View>("source:1").performClick()
        advance(5_000)
        // While the answer is held, the pill still reads "Switching to B…" after 5 s.
        assertTrue(p.texts.toString(), p.texts.contains("Switching to B…"))
        // Answering with a URL switches to B; the success pill then shows and is gone 2 s later.
        resolve!!.success(mapOf("url" to "${server.baseUrl}/b-600s.wav"))
        assertTrue(runUntil { p.texts.contains("✓ B") })
        advance(2_000)
        assertFalse(p.texts.toString(), p.texts.any { "B" in it && ("✓" in it || "Switching" in it) })
    }
}
