/*
 * Drives the TV player the way the launcher opens it, under Robolectric. Each test opens the
 * activity through DartSide with a payload map, then waits with runUntil until playback reaches
 * the wanted state. It then checks the activity's views and the method calls the Dart side
 * recorded. Every item and source URL is built from the local StreamServer's base URL, and the
 * server is closed after each test. The DartSide is given true for torrentPlaybackProgress, so
 * progress reports get an answer.
 */
package com.drasaza.app.tv

import android.widget.Toast
import androidx.media3.common.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The player as the launcher opens it: start, startup failover, progress. */
@RunWith(RobolectricTestRunner::class)
class PlayerJoinTest {
    private val server = StreamServer()
    /**
     * Started at construction, and JUnit builds a fresh instance per test, so the Dart side is
     * listening before any openPlayer call.
     */
    private val dart = DartSide(mapOf("torrentPlaybackProgress" to true)).also { it.start() }

    @After
    fun stop() = server.close()

    /**
     * index comes from the id's last character, so ids must end in a digit: "m1" gives 1, and a
     * non-digit ending makes digitToInt throw.
     */
    private fun item(id: String, title: String, path: String, extra: Map<String, Any?> = emptyMap()) =
        mapOf("id" to id, "title" to title, "url" to server.baseUrl + path, "index" to id.last().digitToInt()) + extra

    /**
     * The name doubles as the infohash, so sources with distinct names also differ by infohash.
     */
    private fun source(name: String, path: String) =
        mapOf("name" to name, "direct_url" to server.baseUrl + path, "stream_type" to "directUrl", "infohash" to name)

    @Test
    fun openPlaysTheFirstItemFromItsSavedPosition() {
        val player = dart.openPlayer(mapOf(
            "contentType" to "movie",
            "items" to listOf(
                item("m0", "Night Train", "/night-train-120s.wav", mapOf("resumePositionMs" to 30_000)),
                item("m1", "Extras", "/extras-60s.wav"),
            ),
        )).get()
        assertTrue(runUntil { player.player?.isPlaying == true })
        assertEquals("Night Train", player.titleView.text.toString())
        // Playback must begin at or past the 30 000 ms resumePositionMs of the first item, not
        // from zero.
        assertTrue(player.player!!.currentPosition >= 30_000)
    }

    @Test
    fun startupFailsOverToTheNextSource() {
        val player = dart.openPlayer(mapOf(
            "contentType" to "movie",
            "items" to listOf(item("m0", "Night Train", "/missing")),
            "sources" to listOf(source("A", "/missing"), source("B", "/b-60s.wav")),
            "startupTryNextOnFailure" to true,
            "startupMaxAttempts" to 3,
        )).get()
        assertTrue(runUntil { player.player?.isPlaying == true })
        // Source A fails, so the player lands on B at index 1, and only index 0 is reported as a
        // startup failure.
        assertEquals(1, player.currentStremioSourceIndex)
        assertEquals(listOf(0), dart.callsOf("startupSourceFailed").map { it.argument<Int>("sourceIndex") })
    }

    @Test
    fun whenNoSourceStartsTheUserIsToldAndThePlayerCloses() {
        val player = dart.openPlayer(mapOf(
            "contentType" to "movie",
            "items" to listOf(item("m0", "Night Train", "/missing")),
            "sources" to listOf(source("A", "/missing"), source("B", "/gone")),
            "startupTryNextOnFailure" to true,
            "startupMaxAttempts" to 3,
        )).get()
        // Neither source can start, so with failover on the player gives up, finishes itself and
        // shows the toast.
        assertTrue(runUntil { player.isFinishing })
        assertEquals("No playable source could be started", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun progressIsReportedWhilePlayingAndCompletedAtTheEnd() {
        val player = dart.openPlayer(mapOf(
            "contentType" to "movie",
            "items" to listOf(item("m0", "Short", "/short-20s.wav")),
            "localCompletionTracking" to true, "movieCompletionThreshold" to 40,
        )).get()
        assertTrue(runUntil { player.player?.isPlaying == true })
        // 12 s into the 20 s item (by its file name) is past the 40 % threshold of 8 s, so an
        // eligible but not completed report should exist.
        advance(12_000)
        assertTrue(dart.callsOf("torrentPlaybackProgress").any { it.argument<Boolean>("completed") == false })
        // Past the payload's 40 % the report says the item may count as watched locally.
        assertTrue(dart.callsOf("torrentPlaybackProgress").any { it.argument<Boolean>("localCompletionEligible") == true && it.argument<Int>("completionThreshold") == 40 })
        // 22 s in all is past the 20 s length, so playback reaches STATE_ENDED and a completed
        // report follows.
        advance(10_000)
        assertTrue(runUntil { player.player?.playbackState == Player.STATE_ENDED })
        assertTrue(dart.callsOf("torrentPlaybackProgress").any { it.argument<Boolean>("completed") == true })
    }

    @Test
    fun leavingThePlayerReportsWherePlaybackStood() {
        val controller = dart.openPlayer(mapOf("contentType" to "movie", "items" to listOf(item("m0", "Short", "/short-20s.wav"))))
        assertTrue(runUntil { controller.get().player?.isPlaying == true })
        advance(7_000)
        // Pausing and then stopping the activity controller is how leaving is simulated; the last
        // progress report must carry at least the 7 000 ms played.
        controller.pause().stop()
        assertFalse(controller.get().player!!.isPlaying)
        assertTrue(runUntil { dart.callsOf("torrentPlaybackProgress").isNotEmpty() })
        assertTrue(dart.callsOf("torrentPlaybackProgress").last().argument<Int>("positionMs")!! >= 7_000)
        // Activity state is reported active once at start and inactive once on leaving, in that
        // order.
        assertEquals(listOf(true, false), dart.callsOf("torrentPlaybackActivityState").map { it.argument<Boolean>("active") })
    }
}
