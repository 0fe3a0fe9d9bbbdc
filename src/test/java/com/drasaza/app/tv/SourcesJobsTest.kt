/*
 * Exercises the player's source features end to end. These are the sources browser panel,
 * switching sources with rollback, and the next-episode fetch and source resolve through the Dart
 * side. They also include PikPak stall retries, source badges, late episode metadata and an IPTV
 * retune after a network loss. Each test starts a DartSide whose answers are keyed by method name
 * and opens the player with URLs on the shared StreamServer. It waits until playing, then drives
 * the UI with key presses and taps by view tag. Assertions read visible texts, activity fields,
 * the server's request log and the calls recorded on the Dart side.
 */
package com.drasaza.app.tv

import android.net.Network
import android.view.KeyEvent
import android.view.View
import com.drasaza.app.R
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import kotlin.concurrent.thread

/** The sources jobs as a user does them: browse, switch with rollback, fetch, PikPak retry, late metadata. */
@RunWith(RobolectricTestRunner::class)
class SourcesJobsTest {
    private val server = StreamServer()

    @After
    fun stop() = server.close()

    private fun episode(id: String, title: String, path: String, season: Int, episode: Int, extra: Map<String, Any?> = emptyMap()) =
        mapOf("id" to id, "title" to title, "url" to server.baseUrl + path, "season" to season, "episode" to episode) + extra

    /**
     * Sources default to the alpha addon; the display name is the key with its first letter
     * capitalised, so beta shows as Beta.
     */
    private fun source(name: String, path: String, addon: String = "alpha") = mapOf(
        "name" to name, "direct_url" to server.baseUrl + path, "stream_type" to "directUrl", "infohash" to name,
        "stremio_addon_key" to addon, "addon_display_name" to addon.replaceFirstChar { it.uppercase() },
    )

    private fun AndroidTvTorrentPlayerActivity.texts() = window.decorView.visibleTexts()

    private fun AndroidTvTorrentPlayerActivity.openSources() {
        // A down press comes before the click, which goes to the OTT sources button when there is
        // one and to the source badge otherwise; 300 ms then lets the panel open.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        (ottSourcesButton ?: stremioSourceBadge).performClick()
        advance(300)
    }

    private fun AndroidTvTorrentPlayerActivity.tap(tag: String) {
        // Rows are found by tag, such as "more" or "source:1"; findViewWithTag gives null for an
        // absent tag, so a missing row fails the test with a NullPointerException.
        window.decorView.findViewWithTag<View>(tag).performClick()
        advance(100)
    }

    @Test
    fun sourcesPanelGroupsThisEpisodesSourcesLoadsMoreAndClosesOnBack() {
        // The answer to requestMoreTorrentSources adds a Gamma source from a third addon, shown
        // only after "more" is tapped.
        val dart = DartSide(mapOf("requestMoreTorrentSources" to mapOf(
            "stremioSources" to listOf(source("Alpha 1080p", "/ep-120s.wav"), source("Gamma 4K", "/g-120s.wav", "gamma")),
            "episodesFetched" to true,
        ))).also { it.start() }
        val player = dart.openPlayer(mapOf(
            "contentType" to "series", "seriesSourceTabs" to true,
            "items" to listOf(episode("e2", "Pilot", "/ep-120s.wav", 1, 2)),
            "sources" to listOf(
                source("Alpha 1080p", "/ep-120s.wav"), source("Beta 720p", "/b-120s.wav", "beta"),
                source("Alpha S1E3", "/c-60s.wav:1:3"),
            ),
            "sourceAddons" to listOf(mapOf("id" to "org.gannet", "sourceKey" to "gannet", "name" to "Gannet Streams")),
        )).get()
        assertTrue(runUntil { player.player?.isPlaying == true })
        player.openSources()
        assertTrue(player.sourceBrowser!!.isVisible)
        val texts = player.texts()
        // The playing source carries the ▶ mark, the Beta addon heading shows, and a "2 sources"
        // count appears.
        assertTrue(texts.toString(), "▶ Alpha 1080p" in texts && "Beta" in texts && "2 sources" in texts)
        // The addon list's display name must show in place of its raw sourceKey.
        assertTrue(texts.toString(), "Gannet Streams" in texts && "gannet" !in texts)
        // The S1E3 source is kept out of this panel for episode 2.
        assertFalse(texts.any { "S1E3" in it })
        player.tap("more")
        // Tapping more asks the Dart side exactly once, in episodes mode.
        assertEquals("episodes", dart.callsOf("requestMoreTorrentSources").single().argument<String>("mode"))
        assertTrue(runUntil { "Gamma" in player.texts() })
        player.press(KeyEvent.KEYCODE_BACK)
        advance(500)
        // Back hides the browser along with every row it held, the loaded Gamma row included.
        assertFalse(player.sourceBrowser!!.isVisible)
        assertFalse("Gamma" in player.texts())
    }

    @Test
    fun pickingASourceSwitchesInPlaceAndAFailedOneRollsBack() {
        val dart = DartSide().also { it.start() }
        val player = dart.openPlayer(mapOf(
            "contentType" to "movie",
            "items" to listOf(mapOf("id" to "m0", "title" to "Night Train", "url" to server.baseUrl + "/a-120s.wav", "resumePositionMs" to 30_000)),
            "sources" to listOf(source("A", "/a-120s.wav"), source("B", "/b-120s.wav"), source("C", "/missing")),
        )).get()
        // The test waits until the 30 s resume point is reached, so both switches can be shown to
        // keep the position.
        assertTrue(runUntil { player.player?.isPlaying == true && player.player!!.currentPosition >= 30_000 })
        player.openSources()
        player.tap("source:1")
        // ✓ marks the source now playing.
        assertTrue(runUntil { "✓ B" in player.texts() })
        assertEquals(1, player.currentStremioSourceIndex)
        assertTrue(player.player!!.currentPosition >= 30_000)
        player.openSources()
        // Source C points at /missing. The test expects the unavailable message, a return to B at
        // index 1, and B's file as the last request. Playback must still be past 30 s.
        player.tap("source:2")
        assertTrue(runUntil { "This source is unavailable — choose another source" in player.texts() })
        assertTrue(runUntil { player.player?.isPlaying == true })
        assertEquals(1, player.currentStremioSourceIndex)
        assertTrue(server.requests.last().endsWith("/b-120s.wav"))
        assertTrue(player.player!!.currentPosition >= 30_000)
    }

    @Test
    fun theNextEpisodePastTheEndIsFetchedFromTheDartSideAndPlays() {
        val dart = DartSide(mapOf("requestEpisodeFetch" to mapOf(
            "stremioSources" to listOf(source("E2 source", "/e2-60s.wav")),
            "items" to listOf(episode("e2", "The Second", "/e2-60s.wav", 1, 2)),
        ))).also { it.start() }
        val player = dart.openPlayer(mapOf(
            "contentType" to "series", "hasPlaylistResolver" to true, "imdbId" to "tt01",
            "items" to listOf(episode("e1", "The First", "/e1-3s.wav", 1, 1)),
            "sources" to listOf(source("E1 source", "/e1-3s.wav")),
        )).get()
        assertTrue(runUntil { player.player?.isPlaying == true })
        // 4 s is past the 3 s in e1's file name, so playback runs off the end and the next episode
        // is fetched.
        advance(4_000)
        // The payload ends up holding only the fetched episode 2 item.
        assertTrue(runUntil { player.payload.items.single().episode == 2 && player.player?.isPlaying == true })
        assertEquals(1, dart.callsOf("requestEpisodeFetch").single().argument<Int>("currentEpisode"))
        assertEquals(listOf("E2 source"), player.stremioSources.map { it.name })
        // The fetched episode starts near its beginning, not at e1's position.
        assertTrue(player.player!!.currentPosition < 3_000)
    }

    @Test
    fun aSourcePickedWhileTheNextEpisodeIsFetchedLeavesNextWorking() {
        lateinit var player: AndroidTvTorrentPlayerActivity
        // This answer is a lambda run when the call arrives, so a source switch happens in the
        // middle of the fetch; it then answers with an empty map.
        val dart = DartSide(mapOf("requestEpisodeFetch" to { _: MethodCall ->
            // The user picks another source before the Dart side answers.
            player.sourceSwitchController.onStremioSourceSelected(player.stremioSources[1])
            emptyMap<String, Any>()
        })).also { it.start() }
        player = dart.openPlayer(mapOf(
            "contentType" to "series", "hasPlaylistResolver" to true, "imdbId" to "tt01",
            "items" to listOf(episode("e1", "The First", "/e1-120s.wav", 1, 1)),
            "sources" to listOf(source("A", "/e1-120s.wav"), source("B", "/b-120s.wav")),
        )).get()
        assertTrue(runUntil { player.player?.isPlaying == true })
        // Two Next presses, each followed by a 500 ms wait on a condition that never holds, must
        // both reach the Dart side despite the switch made during the first fetch.
        repeat(2) { player.findViewById<View>(R.id.drasaza_next_button).performClick(); runUntil(500) { false } }
        assertEquals(2, dart.callsOf("requestEpisodeFetch").size)
    }

    @Test
    @Config(instrumentedPackages = ["com.drasaza.app.tv.TvPikPakRetryController"]) // its wall clock follows the device's
    fun aStalledPikPakSourceIsReactivatedSixTimesThenThePreviousSourcePlays() {
        val dart = DartSide().also { it.start() }
        val player = dart.openPlayer(mapOf(
            "contentType" to "movie",
            "items" to listOf(mapOf("id" to "m0", "title" to "Night Train", "url" to server.baseUrl + "/a-120s.wav")),
            "sources" to listOf(source("A", "/a-120s.wav"), source("P", "/mypikpak.com/stall")),
        )).get()
        assertTrue(runUntil { player.player?.isPlaying == true })
        player.openSources()
        player.tap("source:1")
        val seen = mutableSetOf<String>()
        // 150 one-second steps, each after a short wait, collect every attempt label shown;
        // exactly attempts 2 to 6 of 6 must appear.
        repeat(150) { runUntil(50) { false }; advance(1_000); seen += player.texts().filter { "Attempt" in it } }
        assertEquals((2..6).map { "Reactivating video... (Attempt $it/6)" }.toSet(), seen)
        assertTrue(runUntil { player.player?.isPlaying == true })
        // Once the retries run out, playback returns to source A at index 0, and A's file is
        // requested again.
        assertEquals(0, player.currentStremioSourceIndex)
        assertTrue(server.requests.last().endsWith("/a-120s.wav"))
    }

    @Test
    @Config(instrumentedPackages = ["com.drasaza.app.tv.TvPikPakRetryController"])
    fun aStalledPikPakItemIsPreparedAgainOnEachAttemptAndPlaysOnceItsServerAnswers() {
        val path = "/mypikpak.com/ep-60s.wav"
        // Setting this path's route to null keeps the item stalled until the entry is removed
        // below.
        server.routes[path] = null
        val dart = DartSide().also { it.start() }
        val player = dart.openPlayer(mapOf(
            "contentType" to "movie",
            "items" to listOf(mapOf("id" to "m0", "title" to "Night Train", "url" to server.baseUrl + path)),
        )).get()
        // 13 steps of a second are enough to reach the second attempt.
        repeat(13) { runUntil(50) { false }; advance(1_000) }
        assertTrue(player.texts().contains("Reactivating video... (Attempt 2/6)"))
        server.routes.remove(path)
        // Up to 15 more steps, skipped once playback is running.
        repeat(15) { if (player.player?.isPlaying != true) { runUntil(50) { false }; advance(1_000) } }
        assertTrue(runUntil { player.player?.isPlaying == true })
        // Each attempt prepares the item again, so its path is requested at least three times, and
        // the player stays on item 0.
        assertTrue(server.requests.count { it == path } >= 3)
        assertEquals(0, player.currentIndex)
    }

    @Test
    fun aPickedSourceIsResolvedThroughTheDartSideAsAPlaylistOrAUrl() {
        val dart = DartSide(mapOf(
            "requestSourcePlaylistResolve" to mapOf("items" to listOf(episode("e2", "Pilot", "/p-120s.wav", 1, 2))),
            "requestStremioSourceResolve" to mapOf("url" to server.baseUrl + "/r-120s.wav"),
        )).also { it.start() }
        for (playlist in listOf(true, false)) {
            val opened = dart.openPlayer(mapOf(
                "contentType" to "series", "hasPlaylistResolver" to playlist,
                "items" to listOf(episode("e2", "Pilot", "/ep-120s.wav", 1, 2, mapOf("resumePositionMs" to 30_000))),
                "sources" to listOf(source("A", "/ep-120s.wav"), source("B", "") - "direct_url" + ("stream_type" to "torrent")),
            ))
            val player = opened.get()
            assertTrue(runUntil { player.player?.isPlaying == true && player.player!!.currentPosition >= 30_000 })
            player.openSources()
            // Source B has no direct URL and is a torrent, so picking it goes through the Dart
            // side. That is a playlist resolve when hasPlaylistResolver is set and a single-URL
            // resolve otherwise.
            player.tap("source:1")
            val path = if (playlist) "/p-120s.wav" else "/r-120s.wav"
            assertTrue(runUntil { server.requests.last().endsWith(path) && player.player?.isPlaying == true })
            assertEquals(1, dart.callsOf(if (playlist) "requestSourcePlaylistResolve" else "requestStremioSourceResolve").single().argument<Int>("sourceIndex"))
            assertEquals(1, player.currentStremioSourceIndex)
            assertTrue(player.player!!.currentPosition >= 30_000)
            // The two passes call different resolve methods, so each callsOf(...).single() sees
            // exactly one call across the shared DartSide.
            opened.destroy()
        }
    }

    @Test
    fun theSourceBadgesTheDartSideAnswersShowWithThePlayer() {
        val dart = DartSide(mapOf("requestSourceBadges" to mapOf("configured" to true,
            "badges" to listOf(mapOf("label" to "Dolby Vision"), mapOf("label" to "Atmos"))))).also { it.start() }
        val player = dart.openPlayer(mapOf("contentType" to "movie",
            "items" to listOf(mapOf("id" to "m0", "title" to "Night Train", "url" to server.baseUrl + "/a-120s.wav")))).get()
        assertTrue(runUntil { "Atmos" in player.texts() })
        // The badges must be inside the badges row itself, not merely somewhere on screen.
        assertTrue("Dolby Vision" in player.findViewById<View>(R.id.dtv_badges_row).visibleTexts())
    }

    @Test
    fun lateEpisodeMetadataMergesWithoutClobberingThePlayingItem() {
        val dart = DartSide().also { it.start() }
        val player = dart.openPlayer(mapOf(
            "contentType" to "series",
            "items" to listOf(episode("e1", "Episode 1", "/e1-120s.wav", 1, 1), episode("e2", "Episode 2", "/e2-120s.wav", 1, 2)),
        )).get()
        assertTrue(runUntil { player.player?.isPlaying == true })
        advance(5_000)
        // Metadata arrives as a JSON string, each entry matched to an item by originalIndex.
        dart.call("updateEpisodeMetadata", mapOf("metadataUpdates" to """[
            {"originalIndex":0,"season":1,"episode":1,"title":"The Arrival","resumePositionMs":1000},
            {"originalIndex":1,"season":1,"episode":2,"title":"The Departure","artwork":"http://x/2.jpg","resumePositionMs":60000}]"""))
        runUntil { player.payload.items[0].title == "The Arrival" }
        val (first, second) = player.payload.items
        assertEquals("The Departure", second.title)
        assertEquals("http://x/2.jpg", second.artwork)
        assertEquals(60_000L, second.resumePositionMs)
        // The playing first item takes the new title, but its resumePositionMs reads 0 rather than
        // the 1000 sent; the second item takes every field, including 60 000.
        assertEquals(0L, first.resumePositionMs)
        assertTrue(player.texts().toString(), player.texts().any { "The Arrival" in it })
    }

    @Test
    fun aLiveRetuneHeldWhileOfflineRunsOnTheMainThreadWhenTheNetworkComesBack() {
        val dart = DartSide().also { it.start() }
        val player = dart.openPlayer(mapOf("contentType" to "iptv",
            "iptvChannels" to listOf(mapOf("name" to "alpha", "url" to server.baseUrl + "/alpha-down", "channelNumber" to 1)))).get()
        val network = ShadowNetwork.newInstance(1)
        // Runs a network callback on a separate thread, joins it, then advance(0) lets the
        // main-thread work it queued run.
        val onNetworkThread = { event: (Network) -> Unit -> thread { event(network) }.join(); advance(0) }
        // After the network is lost, the channel's playback must end in a player error.
        onNetworkThread { player.iptvNetworkCallback!!.onLost(it) }
        assertTrue(runUntil { player.player?.playerError != null })
        advance(5_000)
        // The request count before the network returns, so a retune shows up as a larger count.
        val tunes = server.requests.size
        val errors = mutableListOf<Throwable>()
        // onAvailable is called off the main thread; any exception it throws is collected, and the
        // list must stay empty.
        onNetworkThread { runCatching { player.iptvNetworkCallback!!.onAvailable(it) }.onFailure { e -> errors += e } }
        assertEquals(emptyList<Throwable>(), errors)
        assertTrue(runUntil { server.requests.size > tunes })
    }
}
