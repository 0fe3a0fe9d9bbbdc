/*
 * Tests the player's Stremio TV mode. This covers the channel guide overlay with lazy now/next
 * lookups and search, channel switches through the Dart side, chaining to a channel's next item at
 * the end, and DPAD_UP handling. open starts a DartSide with the test's answers and opens a movie
 * item on channel c1. Its guide has three named channels plus optional extras, and open waits
 * until the item plays. The guide is opened with the playlist button, and its rows are reached
 * through RecyclerView view holders by adapter position.
 */
package com.drasaza.app.tv

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import com.drasaza.app.MainActivity
import com.drasaza.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Stremio TV as a user has it: the channel guide, switching channels, and next on a channel. */
@RunWith(RobolectricTestRunner::class)
class StremioTvJobsTest {
    private val server = StreamServer()

    @After
    fun stop() = server.close()

    /**
     * nowSeconds sets the length in the item's file name; more adds channels c4 onward, each named
     * Channel n.
     */
    private fun open(answers: Map<String, Any?>, nowSeconds: Int = 60, more: Int = 0): Pair<DartSide, AndroidTvTorrentPlayerActivity> {
        // The progress answer is added last, so it overrides any test answer of the same name.
        val dart = DartSide(answers + ("torrentPlaybackProgress" to true)).also { it.start() }
        val channels = listOf(
            mapOf("id" to "c1", "name" to "Action", "type" to "movie", "nowPlaying" to mapOf("title" to "Heat")),
            mapOf("id" to "c2", "name" to "Comedy", "type" to "movie"),
            mapOf("id" to "c3", "name" to "Drama", "type" to "series"),
        ) + (4 until 4 + more).map { mapOf("id" to "c$it", "name" to "Channel $it") }
        val player = dart.openPlayer(mapOf(
            "contentType" to "movie",
            "items" to listOf(mapOf("id" to "stremio_tv:c1", "title" to "Heat", "url" to "${server.baseUrl}/heat-${nowSeconds}s.wav")),
            "stremioTvGuide" to mapOf("currentChannelId" to "c1", "channels" to channels),
        )).get()
        assertTrue(runUntil { player.player?.isPlaying == true })
        return dart to player
    }

    private fun AndroidTvTorrentPlayerActivity.guide() = findViewById<View>(R.id.stremio_tv_guide_overlay)
    private fun AndroidTvTorrentPlayerActivity.list() = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.stremio_tv_guide_list)

    private fun AndroidTvTorrentPlayerActivity.openGuide() {
        playerView.findViewById<View>(R.id.drasaza_playlist_button).performClick()
        // Waits out 2 s, then 500 ms more, for the overlay to open and its first data request to
        // go out.
        runUntil(2_000) { false }
        advance(500)
    }

    @Test
    fun theGuideShowsChannelsWithTheirNowAndNextAndSearchFilters() {
        // 37 extra channels make 40 in all; c3 to c6 get now titles, and c2 gets a now with a year
        // plus a next.
        val (dart, player) = open(mapOf("requestStremioTvGuideData" to (3..6).associate { "c$it" to mapOf("nowPlaying" to mapOf("title" to "Show $it")) } +
            ("c2" to mapOf("nowPlaying" to mapOf("title" to "Airplane!", "year" to "1980"), "nextUp" to mapOf("title" to "Top Secret!")))), more = 37)
        player.openGuide()
        assertTrue(player.guide().visibility == View.VISIBLE)
        val asked = { dart.callsOf("requestStremioTvGuideData").map { it.argument<List<String>>("channelIds")!! } }
        // The first guide-data request begins with c2 and c3 and does not reach c40 at the far
        // end.
        assertEquals(listOf("c2", "c3"), asked().single().take(2))
        assertFalse("c40" in asked().single())
        // Adapter position 39 is c40; focusing it requests the window around it, c35 to c40.
        player.list().findViewHolderForAdapterPosition(39)!!.itemView.requestFocus()
        advance(500)
        assertEquals((35..40).map { "c$it" }, asked().last())
        val texts = player.list().visibleTexts()
        // A year is shown in parentheses, the next item gets a "Next: " prefix, and the Drama
        // channel shows by name.
        assertTrue(texts.toString(), texts.containsAll(listOf("Heat", "Airplane! (1980)", "Next: Top Secret!", "Drama", "Show 6")))
        player.findViewById<EditText>(R.id.stremio_tv_guide_search).setText("dra")
        runUntil(500) { false }
        // "dra" matches only Drama despite its capital D, and the count reads matches over the
        // total of 40.
        assertEquals("1 of 40 channels", player.findViewById<android.widget.TextView>(R.id.stremio_tv_guide_count).text.toString())
        assertEquals(listOf("Drama"), player.list().visibleTexts().filter { it in listOf("Action", "Comedy", "Drama") })
    }

    @Test
    fun pickingAChannelPlaysTheStreamTheDartSideAnswersAndClosesTheGuide() {
        val (dart, player) = open(mapOf("requestStremioTvChannelSwitch" to mapOf("url" to "${server.baseUrl}/airplane-60s.wav", "title" to "Airplane!")))
        player.openGuide()
        // Adapter position 1 is Comedy, channel c2.
        player.list().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        runUntil(500) { false }
        assertEquals(listOf("c2"), dart.callsOf("requestStremioTvChannelSwitch").map { it.argument<String>("channelId") })
        // The request log is read while holding its monitor.
        assertTrue(runUntil { synchronized(server.requests) { "/airplane-60s.wav" in server.requests } && player.player?.isPlaying == true })
        advance(500)
        assertEquals("Airplane!", player.titleView.text.toString())
        // A successful switch retitles the player and hides the guide.
        assertEquals(View.GONE, player.guide().visibility)
    }

    @Test
    fun atTheEndOfEachItemTheChannelsNextPlaysAndTheNextOverlayHides() {
        val (dart, player) = open(mapOf("requestStremioTvNext" to mapOf("url" to "${server.baseUrl}/ronin-10s.wav", "title" to "Ronin")), nowSeconds = 20)
        // 21 s is past the 20 s item, so the next item is requested for the current channel c1.
        advance(21_000)
        assertTrue(runUntil { dart.callsOf("requestStremioTvNext").isNotEmpty() })
        assertEquals("c1", dart.callsOf("requestStremioTvNext").single().argument<String>("channelId"))
        assertTrue(runUntil { synchronized(server.requests) { "/ronin-10s.wav" in server.requests } && player.player?.isPlaying == true })
        // The next overlay shows the new title and is gone 2 s later.
        assertEquals("Ronin", player.nextText.text.toString())
        advance(2_000)
        assertEquals(View.GONE, player.nextOverlay.visibility)
        // The next item, shorter than the first, ends too and asks for the one after it.
        advance(9_000)
        assertTrue(runUntil { dart.callsOf("requestStremioTvNext").size == 2 })
        assertFalse(player.isFinishing)
    }

    @Test
    fun aSwitchWithoutAStreamIsToldAndTheChannelStays() {
        // An empty url counts as no stream: a toast appears, c1 stays current and playback goes
        // on.
        val (_, player) = open(mapOf("requestStremioTvChannelSwitch" to mapOf("url" to "")))
        player.openGuide()
        player.list().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        runUntil(500) { false }
        assertEquals("Channel switch failed", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(true, false, false), player.stremioTvGuideController.stremioTvChannels.map { it.isCurrent })
        assertTrue(player.player?.isPlaying == true)
    }

    @Test
    fun aPickWhileThePlaybackBridgeIsUnsetLeavesTheNextPickFree() {
        val (dart, player) = open(mapOf("requestStremioTvChannelSwitch" to mapOf("url" to "${server.baseUrl}/airplane-60s.wav", "title" to "Airplane!")))
        player.openGuide()
        val bridge = MainActivity.androidTvPlayerChannel
        // With the bridge null, the first pick cannot reach the Dart side and must not block a
        // later pick; restoring the bridge before the wait keeps the later pick as the only call
        // recorded.
        MainActivity.androidTvPlayerChannel = null
        player.list().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        MainActivity.androidTvPlayerChannel = bridge
        runUntil(500) { false }
        assertEquals(listOf(true, false, false), player.stremioTvGuideController.stremioTvChannels.map { it.isCurrent })
        player.list().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        runUntil(500) { false }
        assertEquals(listOf("c2"), dart.callsOf("requestStremioTvChannelSwitch").map { it.argument<String>("channelId") })
    }

    @Test
    fun whenTheChannelHasNoNextItemTheUserIsToldAndThePlayerCloses() {
        // An empty url for the next item ends the channel: a toast shows and the activity
        // finishes.
        val (_, player) = open(mapOf("requestStremioTvNext" to mapOf("url" to "")), nowSeconds = 20)
        advance(21_000)
        assertTrue(runUntil { player.isFinishing })
        assertEquals("Next item unavailable", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun upOpensTheGuideAndAHeldUpStopsAtTheTopOfTheList() {
        val (_, player) = open(emptyMap())
        // Builds a DPAD_UP key-down with a repeat count, where 0 is a fresh press and more than 0
        // is a held key.
        fun up(downTime: Long, repeat: Int) = player.dispatchKeyEvent(KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, repeat))
        assertTrue(up(100, 0))
        runUntil(500) { false }
        advance(500)
        assertEquals(View.VISIBLE, player.guide().visibility)
        assertTrue(player.list().findViewHolderForAdapterPosition(0)!!.itemView.hasFocus())
        // A held repeat on row 0 is consumed so focus stops at the top of the list; a held repeat
        // on row 2 and a fresh press on row 0 are passed on.
        assertTrue(up(100, 3))
        val rows = player.list()
        rows.findViewHolderForAdapterPosition(2)!!.itemView.requestFocus()
        assertFalse(up(200, 1))
        rows.findViewHolderForAdapterPosition(0)!!.itemView.requestFocus()
        assertTrue(up(300, 1))
        assertFalse(up(400, 0))
    }
}
