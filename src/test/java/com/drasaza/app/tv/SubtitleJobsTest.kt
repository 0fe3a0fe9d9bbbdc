/*
 * Drives the TV player activity under Robolectric the way a user would, through the subtitles
 * button, its menu rows and the remote's keys. Addon answers, subtitle files and some media come
 * from AddonServer, a loopback HTTP server whose routes the tests fill. The srt, mkv and speech
 * helpers build those bodies. Each test opens the player, waits with runUntil or moves the clock
 * with advance, then checks shown cues, selected tracks, saved sync offsets, toasts and the
 * request paths AddonServer logged.
 */
package com.drasaza.app.tv

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.C
import com.drasaza.app.R
import com.drasaza.app.util.SubtitleSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** Subtitle addons served on this machine: [routes] maps a path to its body; anything else is 404. */
class AddonServer : Closeable {
    /**
     * Port 0 lets the system pick a free port. The backlog is 16, and the socket listens on
     * loopback only.
     */
    private val socket = ServerSocket(0, 16, InetAddress.getLoopbackAddress())
    /**
     * Reads the port the system chose, so it must follow the socket.
     */
    val baseUrl = "http://127.0.0.1:${socket.localPort}"
    /**
     * Concurrent because handler threads read it while the test thread adds routes.
     */
    val routes = ConcurrentHashMap<String, ByteArray>()
    /**
     * Every request line's path, in order of arrival, including 404s. Tests count or search it
     * while handler threads append.
     */
    val requests = CopyOnWriteArrayList<String>()
    /** A request for this path is answered only once [release] counts down. */
    var heldPath: String? = null
    /**
     * The count of one can't be reset, so one countDown frees every request that is held now or
     * held later.
     */
    val release = CountDownLatch(1)

    init {
        // The accept loop runs on a daemon thread. Closing the socket makes accept throw,
        // runCatching turns that into null, and break ends the loop.
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // One thread per connection, so a held request doesn't stop other paths from being
                // answered.
                thread(isDaemon = true) {
                    client.use {
                        // Takes the second space-separated word of the request line, e.g.
                        // "/en.srt" from "GET /en.srt HTTP/1.1". Headers are never read, and a
                        // connection with no line is closed unanswered.
                        val path = it.getInputStream().bufferedReader().readLine()?.split(" ")?.getOrNull(1) ?: return@use
                        requests.add(path)
                        // Waits before the route lookup, so the body sent is whatever the route
                        // holds at release time.
                        if (path == heldPath) release.await()
                        val body = routes[path]
                        // Unknown paths get an empty 404, which is how the "broken" addon fails
                        // until a test gives it a route.
                        val head = if (body == null) "404 Not Found\r\nContent-Length: 0" else "200 OK\r\nContent-Length: ${body.size}"
                        it.getOutputStream().apply {
                            // With Connection: close and client.use, each response ends by closing
                            // the socket, so the body length and the close both mark its end.
                            write("HTTP/1.1 $head\r\nConnection: close\r\n\r\n".toByteArray())
                            // Long bodies (audio) arrive as a stream does: the start first, the rest a moment later.
                            if (body != null && body.size > 100_000) { write(body, 0, 70_000); flush(); Thread.sleep(1_500); write(body, 70_000, body.size - 70_000) }
                            else body?.let(::write)
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets tests write addons["/path"] = text. The text is stored as its UTF-8 bytes.
     */
    operator fun set(path: String, body: String) { routes[path] = body.toByteArray() }

    /**
     * Closing the socket also ends the accept loop.
     */
    override fun close() = socket.close()
}

/** SRT text of [cues] (start ms, end ms, text). */
fun srt(vararg cues: Triple<Long, Long, String>) = cues.withIndex().joinToString("\n") { (i, c) ->
    fun t(ms: Long) = "%02d:%02d:%02d,%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
    "${i + 1}\n${t(c.first)} --> ${t(c.second)}\n${c.third}\n"
}

/** A Matroska header declaring [tracks] (codec, language, name), one TrackEntry each: a stream with no known end. */
fun mkv(vararg tracks: Triple<String, String, String>): ByteArray {
    // Builds one EBML element. The id's bytes come from BigInteger with leading zero bytes
    // dropped, so 0xAE gives [0xAE] and not [0x00, 0xAE]. The size is a four-byte vint starting
    // 0x10 that holds n in its last three bytes, so content must stay under 16 MiB.
    fun el(id: Long, vararg body: ByteArray): ByteArray {
        val content = body.fold(ByteArray(0), ByteArray::plus)
        val n = content.size
        return java.math.BigInteger.valueOf(id).toByteArray().dropWhile { it == 0.toByte() }.toByteArray() +
            byteArrayOf(0x10, (n shr 16).toByte(), (n shr 8).toByte(), n.toByte()) + content
    }
    // Track numbers start at 1. The codec's first letter picks the track type, and a codec
    // starting with any letter other than V, A or S throws in getValue.
    val entries = tracks.mapIndexed { i, (codec, language, name) ->
        val type = mapOf('V' to 1, 'A' to 2, 'S' to 0x11).getValue(codec[0])
        el(0xAE, el(0xD7, byteArrayOf((i + 1).toByte())), el(0x83, byteArrayOf(type.toByte())), el(0x86, codec.toByteArray()),
            el(0x22B59D, language.toByteArray()), el(0x536E, name.toByteArray()))
    }
    // The header names the document type "matroska". The second element wraps one child holding
    // every entry, and no frames follow, so tracks are declared but no media is carried.
    return el(0x1A45DFA3, el(0x4282, "matroska".toByteArray())) + el(0x18538067, el(0x1654AE6B, *entries.toTypedArray()))
}

/** The subtitle jobs as a user does them, from the player's subtitles button. */
@RunWith(RobolectricTestRunner::class)
class SubtitleJobsTest {
    /**
     * JUnit makes a new test instance per method, so every test gets fresh servers and a fresh
     * DartSide.
     */
    private val server = StreamServer()
    private val addons = AddonServer()
    /**
     * Canned answers by method name: a metadata id of tt0100, and two catalog results (a 1999
     * movie and a 2020 series) that Fix movie lists.
     */
    private val dart = DartSide(mapOf(
        "torrentPlaybackProgress" to true,
        "requestMovieMetadata" to "tt0100",
        "requestSubtitleCatalogSearch" to listOf(
            mapOf("imdbId" to "tt0999", "type" to "movie", "name" to "The Night Train", "year" to "1999"),
            mapOf("imdbId" to "tt0888", "type" to "series", "name" to "Night Trains", "year" to "2020"),
        ),
    )).also { it.start() }

    /**
     * Closing AddonServer ends its accept loop, but handler threads still held on the latch stay
     * parked, as daemon threads.
     */
    @After
    fun stop() { server.close(); addons.close() }

    /**
     * The subtitle requests the tests watch share this /<id>/ prefix, e.g.
     * /opensubs/subtitles/movie/tt0100.json.
     */
    private fun addon(id: String, name: String) =
        mapOf("id" to id, "name" to name, "transportUrl" to "${addons.baseUrl}/$id/manifest.json", "version" to "1.0", "enabled" to true)

    /**
     * Builds the addon answer: a "subtitles" array of url and lang pairs, where each url is
     * baseUrl plus the given path.
     */
    private fun subs(vararg entries: Pair<String, String>) =
        """{"subtitles":[${entries.joinToString(",") { (lang, path) -> """{"url":"${addons.baseUrl}$path","lang":"$lang"}""" }}]}"""

    /**
     * Keeps the last controller so a test can drive the lifecycle, as the cancelled-fetch test
     * does to destroy the activity.
     */
    private var opened: org.robolectric.android.controller.ActivityController<AndroidTvTorrentPlayerActivity>? = null

    /**
     * extra is merged last, so its keys replace the defaults; passing "imdbId" to null opens the
     * player without an IMDb id.
     */
    private fun open(url: String = server.baseUrl + "/night-train-120s.wav", extra: Map<String, Any?> = emptyMap()): AndroidTvTorrentPlayerActivity {
        val player = dart.openPlayer(mapOf(
            "contentType" to "movie",
            "imdbId" to "tt0100",
            "items" to listOf(mapOf("id" to "m0", "title" to "Night Train", "url" to url, "index" to 0)),
            "subtitleAddons" to listOf(addon("opensubs", "Open Subs"), addon("broken", "Broken Subs")),
        ) + extra).also { opened = it }.get()
        // Every test therefore starts with playback running and the addon subtitle fetch finished.
        assertTrue(runUntil { player.player?.isPlaying == true && !player.isLoadingStremioSubtitles })
        return player
    }

    private fun AndroidTvTorrentPlayerActivity.texts() = window.decorView.visibleTexts()

    /**
     * The texts of the cues the overlay shows right now, which tests compare to the SRT lines in
     * play at the current time.
     */
    private fun AndroidTvTorrentPlayerActivity.cues() = subtitleOverlay.cues.map { it.text.toString() }
    /**
     * A substring match, so status pills can be checked without their decoration.
     */
    private fun AndroidTvTorrentPlayerActivity.pill(text: String) = texts().any { text in it }

    /** The shown views, depth first. */
    private fun View.shownViews(): Sequence<View> = if (!isShown) emptySequence() else
        sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).shownViews() } } ?: emptySequence())

    /**
     * Returns the first view that matches, depth first, or fails with the texts on screen, which
     * makes a wrong row title easy to spot.
     */
    private inline fun <reified T : View> AndroidTvTorrentPlayerActivity.shown(crossinline match: (T) -> Boolean = { true }): T =
        checkNotNull(window.decorView.shownViews().filterIsInstance<T>().firstOrNull { match(it) }) { "no such ${T::class.simpleName} in ${texts()}" }

    /** The shown menu row whose title is [title]. */
    private fun AndroidTvTorrentPlayerActivity.row(title: String): View =
        shown<TextView> { it.text.toString().removePrefix("● ").replace("  ▸", "") == title }.parent as View

    /**
     * The condition never holds, so runUntil just lets its 200 ms pass and the menu reacts before
     * the next step.
     */
    private fun AndroidTvTorrentPlayerActivity.focus(title: String) { row(title).requestFocus(); runUntil(200) { false } }
    private fun AndroidTvTorrentPlayerActivity.choose(title: String) { row(title).performClick(); runUntil(200) { false } }
    /** Fix movie: searches the catalog for the title and picks the result [line]. */
    private fun AndroidTvTorrentPlayerActivity.fixMovie(line: String) {
        // Focusing the Fix movie row shows a search field. The search action sends DartSide the
        // query, and the canned results come back as rows titled "name (year)".
        openSubtitles()
        focus("Fix movie")
        shown<EditText>().apply { setText("night train"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        assertTrue(runUntil { runCatching { row(line) }.isSuccess })
        choose(line)
    }

    /**
     * Both the menu clicks and the tests' checks start from this column.
     */
    private fun AndroidTvTorrentPlayerActivity.openSubtitles() {
        findViewById<View>(R.id.drasaza_subtitle_button).performClick()
        runUntil(200) { false }
    }

    /**
     * Runs when each test instance is built, before any player opens. Both files switch cues at 60
     * s, so the cue on screen tells the language and the time.
     */
    init {
        addons["/opensubs/subtitles/movie/tt0100.json"] = subs("en" to "/en.srt", "fr" to "/fr.srt")
        addons["/en.srt"] = srt(Triple(0, 60_000, "Hello from the train"), Triple(60_000, 120_000, "Next stop"))
        addons["/fr.srt"] = srt(Triple(0, 60_000, "Bonjour du train"), Triple(60_000, 120_000, "Prochain arrêt"))
    }

    @Test
    fun subtitlesButtonOpensTheSubtitlesColumn() {
        val player = open()
        player.openSubtitles()
        val texts = player.texts()
        // Menu texts may carry a "● " prefix on the chosen row or a "  ▸" suffix on a row with a
        // submenu, so each of the three forms is accepted. "⚠" is expected next to Broken Subs,
        // whose subtitle path has no route and gets a 404.
        for (shown in listOf("Detected: Night Train", "Embedded", "Open Subs", "2", "Broken Subs", "⚠", "Fix movie", "Appearance", "Timing", "Off")) {
            assertTrue("$shown in $texts", shown in texts || "● $shown" in texts || "$shown  ▸" in texts)
        }
    }

    @Test
    fun offTurnsTextOffAndResetsTheSyncOffset() {
        val player = open()
        // The offset is set only once a cue shows, so the check that Off resets it isn't affected
        // by loading.
        assertTrue(runUntil { player.cues() == listOf("Hello from the train") })
        SubtitleSettings.setSyncOffsetMs(player, 1200)
        player.openSubtitles()
        player.choose("Off")
        // Off disables the text track type in the track selector, clears the overlay and puts the
        // sync offset back to 0.
        assertTrue(C.TRACK_TYPE_TEXT in player.trackSelector!!.parameters.disabledTrackTypes)
        assertEquals(emptyList<String>(), player.cues())
        assertEquals(0L, SubtitleSettings.getSyncOffsetMs(player))
    }

    @Test
    fun anEmbeddedTrackIsSelectedInThePlayerAndTheOffsetResets() {
        // An audio track plus English and French text tracks. AddonServer serves raw bytes, so it
        // can host the file.
        addons.routes["/movie.mkv"] = mkv(Triple("A_OPUS", "en", "Stereo"), Triple("S_TEXT/UTF8", "en", "English"), Triple("S_TEXT/UTF8", "fr", "French"))
        val player = open(addons.baseUrl + "/movie.mkv")
        // One Boolean per text group: whether its first track is selected. With English first and
        // French second, [true, false] means English is selected.
        fun selected() = player.player!!.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }.map { it.isTrackSelected(0) }
        assertEquals(listOf(true, false), selected())
        SubtitleSettings.setSyncOffsetMs(player, 1200)
        player.openSubtitles()
        player.choose("French (fr)")
        // Choosing a track from the menu also resets the offset set just before.
        assertEquals(listOf(false, true), selected())
        assertEquals(0L, SubtitleSettings.getSyncOffsetMs(player))
        player.openSubtitles()
        player.choose("Off")
        assertEquals(listOf(false, false), selected())
    }

    @Test
    fun addonSubtitlesAreAskedRetriedPickedAndShownInTime() {
        val player = open()
        // The request for the first addon went out while the player was opening.
        assertTrue("/opensubs/subtitles/movie/tt0100.json" in addons.requests)
        // The route now lists a German file whose path is never served, so the retry succeeds and
        // loading that file fails.
        addons["/broken/subtitles/movie/tt0100.json"] = subs("de" to "/missing.srt")
        player.openSubtitles()
        player.focus("Broken Subs")
        player.choose("Failed — retry this addon")
        // Two requests on the same path show that the retry asked again, and "German" shows that
        // its listing reached the menu.
        assertTrue(runUntil { addons.requests.count { it == "/broken/subtitles/movie/tt0100.json" } == 2 && player.texts().contains("German") })
        player.focus("Open Subs")
        player.choose("French")
        assertTrue(runUntil { player.cues() == listOf("Bonjour du train") })
        // Moves past the 60 s cue boundary, so the second French cue must be on screen.
        advance(61_000)
        assertEquals(listOf("Prochain arrêt"), player.cues())
        player.focus("Broken Subs")
        player.choose("German")
        // The failed load leaves German unmarked, keeps French as the current subtitle and leaves
        // the cue on screen unchanged.
        assertTrue(runUntil { player.pill("Couldn't load German") })
        assertTrue(player.texts().toString(), "German" in player.texts() && "● German" !in player.texts())
        assertEquals("French", player.stremioSubtitles[player.currentStremioSubtitleIndex].displayName)
        assertEquals(listOf("Prochain arrêt"), player.cues())
    }

    @Test
    fun thePreferredLanguageIsChosenWhenTheMediaIsReady() {
        // With French as the profile default, the French file is picked over the English one
        // listed first.
        profile("player_default_subtitle_language" to "fr")
        val player = open()
        assertTrue(runUntil { player.cues() == listOf("Bonjour du train") })
    }

    @Test
    fun aFailedAutomaticLoadGivesBackThePreviousChoice() {
        profile("player_default_subtitle_language" to "fr")
        // The player opens with no IMDb id, yet the French cue is still expected to show.
        val player = open(extra = mapOf("imdbId" to null))
        assertTrue(runUntil { player.cues() == listOf("Bonjour du train") })
        // The IMDb id arrives late: the addons are asked again, and now list a French file that can't be loaded first.
        addons["/opensubs/subtitles/movie/tt0100.json"] = subs("fr" to "/gone.srt", "fr" to "/fr.srt")
        player.sendBroadcast(android.content.Intent("com.drasaza.app.tv.UPDATE_EPISODE_METADATA").setPackage(player.packageName).putExtra("imdbId", "tt0100"))
        // Waits until the bad URL is recorded as failed. The current subtitle and its cue must
        // then still be fr.srt.
        assertTrue(runUntil { player.failedSubtitleUrls.any { it.endsWith("/gone.srt") } })
        assertEquals("fr.srt", player.stremioSubtitles[player.currentStremioSubtitleIndex].url.substringAfterLast('/'))
        assertEquals(listOf("Bonjour du train"), player.cues())
    }

    @Test
    fun fixMovieSetsTheIdentityAndFetchesThatTitle() {
        // The first catalog result is picked, so the next request uses its id, tt0999, and the
        // menu names that title.
        val player = open()
        player.fixMovie("The Night Train (1999)")
        assertTrue(runUntil { "/opensubs/subtitles/movie/tt0999.json" in addons.requests })
        player.openSubtitles()
        assertTrue(player.texts().toString(), "Subtitles for The Night Train (1999)" in player.texts())
    }

    @Test
    fun fixMovieWithASeriesTakesTheSeasonAndEpisodeChosen() {
        val player = open()
        player.fixMovie("Night Trains (2020)")
        // One right press moves the season from 1 to 2, and the episode stays 1. The path is
        // compared after URL decoding because the colons may come encoded.
        player.focus("Season  ◀ ▶")
        player.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        player.choose("Fetch subtitles")
        assertTrue(runUntil { addons.requests.any { java.net.URLDecoder.decode(it, "UTF-8") == "/opensubs/subtitles/series/tt0888:2:1.json" } })
    }

    @Test
    fun appearanceAppliesAtOnceAndIsSaved() {
        val player = open()
        player.openSubtitles()
        player.focus("Appearance")
        player.focus("Size")
        player.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Starting from the size before the press, one right press shows 26 sp. textSize is in
        // pixels, so dividing by scaledDensity gives back 26 sp, and the same value reaches Dart
        // as a Double.
        assertTrue(player.texts().toString(), "◀ 26 sp ▶" in player.texts())
        assertEquals(26f, player.subtitleOverlay.textView.textSize / player.resources.displayMetrics.scaledDensity, 0.01f)
        assertEquals(26.0, dart.callsOf("saveSubtitleAppearance").last().argument<Double>("subtitle_font_size"))
    }

    @Test
    fun lineToNowMovesTheCuesAndTheOffsetIsRestoredNextTime() {
        val first = open()
        assertTrue(runUntil { first.cues() == listOf("Hello from the train") })
        first.openSubtitles()
        first.focus("Timing")
        first.choose("Adjust timing")
        // Picking the "Next stop" line (start 60,000 ms) while the clock is near 0 shows it now.
        // The offset must therefore move cues about a minute earlier, so it is below -50,000 ms.
        first.shown<TextView> { it.text.endsWith("Next stop") }.performClick()
        assertEquals(listOf("Next stop"), first.cues())
        val offset = SubtitleSettings.getSyncOffsetMs(first)
        assertTrue(offset < -50_000)
        val second = open()
        // A new player on the same item gets the saved offset back, and one second later the
        // second cue is already showing.
        assertTrue(runUntil { second.pill("SYNC RESTORED") })
        assertEquals(offset, SubtitleSettings.getSyncOffsetMs(second))
        advance(1_000)
        assertEquals(listOf("Next stop"), second.cues())
    }

    @Test
    fun aNudgeShiftsTheEmbeddedTrackThroughTheRendererOffset() {
        addons.routes["/movie.mkv"] = mkv(Triple("S_TEXT/UTF8", "en", "English"))
        val player = open(addons.baseUrl + "/movie.mkv")
        player.openSubtitles()
        player.focus("Timing")
        player.choose("Adjust timing")
        // The panel's keys move between its steps and press them; they don't reach the player.
        player.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Inside the timing panel, right moves focus to "+1 s" and center presses it; neither key
        // reaches the player.
        assertTrue(player.shown<android.widget.Button> { it.text == "+1 s" }.isFocused)
        player.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(player.texts().toString(), "+1.00 s" in player.texts())
        // The renderer offset is in microseconds: +1,000 ms gives 1,000,000 µs.
        assertEquals(1_000_000L, player.offsetRenderersFactory!!.getCurrentOffsetUs())
        // Done closes the panel, and Adjust timing shows it again.
        player.shown<android.widget.Button> { it.text == "Done" }.performClick()
        assertFalse(player.syncOverlay!!.isVisible)
        player.openSubtitles()
        player.focus("Timing")
        player.choose("Adjust timing")
        assertTrue(player.syncOverlay!!.isVisible)
    }

    /** Speech bursts at irregular times, as silent-gapped tones, and the cues of a file 1.5 s early. */
    private fun speech(seconds: Int): List<Triple<Long, Long, String>> {
        // A fixed seed gives the same bursts on every run, so the expected offset is stable.
        val random = java.util.Random(7)
        val bursts = ArrayList<Pair<Long, Long>>()
        // Bursts start at 12 s and stop 5 s before the end. Each burst lasts 500 to 1,480 ms in 20
        // ms steps and is followed by a gap of 400 to 4,380 ms, so no burst overruns the data.
        var t = 12_000L
        while (t < seconds * 1000L - 5_000) {
            val length = 500L + 20 * random.nextInt(50)
            bursts.add(t to length)
            t += length + 400 + 20 * random.nextInt(200)
        }
        // Mono, 16-bit, 4,000 samples per second: 8,000 bytes a second, 1,440,000 for 180 s.
        val rate = 4000
        val data = rate * 2 * seconds
        // A 44-byte PCM header: chunk size 36 plus the data, format 1, one channel, the rate, rate
        // × 2 bytes a second, 2-byte blocks, 16 bits.
        val wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data)
            for ((start, length) in bursts) for (i in 0 until (length * rate / 1000).toInt()) {
                // Samples are written at absolute byte positions and the rest stays zero, which is
                // silence. A burst at 12,000 ms starts at sample 48,000, byte 96,044.
                putShort(44 + 2 * (start * rate / 1000 + i).toInt(), (8000 * kotlin.math.sin(i * 0.9)).toInt().toShort())
            }
        }.array()
        addons.routes["/speech-${seconds}s.wav"] = wav
        // Each cue starts 1.5 s before its burst, so the correct sync offset is +1,500 ms.
        return bursts.map { (start, length) -> Triple(start - 1_500, start - 1_500 + length, "line $start") }
    }

    @Test
    fun autoSyncFromAudioAppliesTheOffsetOnceEvenWhenOneIsSet() {
        addons["/en.srt"] = srt(*speech(180).toTypedArray())
        val player = open(addons.baseUrl + "/speech-180s.wav")
        // The speech tap hears the audio as it plays.
        assertTrue(runUntil(30_000) { advance(1_000); player.externalSubtitleActive && player.speechTap!!.anchoredDurationMs() > 30_000 })
        // The second run starts with the offset already set, and must end at about 1,500 again,
        // not added on top.
        repeat(2) {
            player.openSubtitles()
            player.focus("Timing")
            player.choose("Auto-sync from audio")
            assertTrue("${player.texts()} ${player.speechTap?.anchoredDurationMs()}", runUntil { !player.autoSyncRunning && player.pill("✓  SYNCED") })
            assertEquals(1_500.0, SubtitleSettings.getSyncOffsetMs(player).toDouble(), 40.0)
            advance(4_000)
        }
    }

    @Test
    fun autoSyncFromAudioSaysWhyNotOnASilentStream() {
        val player = open()
        assertTrue(runUntil { player.externalSubtitleActive })
        player.openSubtitles()
        player.focus("Timing")
        player.choose("Auto-sync from audio")
        // The test expects this pill when auto-sync is run on the player's default stream, and no
        // offset to be applied.
        assertTrue(player.texts().toString(), runUntil { !player.autoSyncRunning && player.pill("CAN'T ANALYZE THIS STREAM'S AUDIO") })
        assertEquals(0L, SubtitleSettings.getSyncOffsetMs(player))
    }

    @Test
    fun theAutoSyncLadderSyncsAfterALoadAndVerificationPatchesADrift() {
        // With auto-sync on in the profile, a load starts the ladder itself, without a menu
        // action.
        profile("subtitle_auto_sync_enabled" to true)
        addons["/en.srt"] = srt(*speech(300).toTypedArray())
        val player = open(addons.baseUrl + "/speech-300s.wav")
        assertTrue(runUntil { player.pill("Trying to auto-sync subtitles") })
        // A rung of the ladder syncs once the speech tap has heard enough of the audio play.
        assertTrue(runUntil(30_000) { advance(1_000); !player.autoSyncRunning && SubtitleSettings.getSyncOffsetMs(player) != 0L })
        assertEquals(1_500.0, SubtitleSettings.getSyncOffsetMs(player).toDouble(), 40.0)
        // The offset drifts by a second, as if auto-sync had set it so.
        SubtitleSettings.setSyncOffsetMs(player, 2_500)
        player.autoSyncAppliedOffsetMs = 2_500
        advance(100_000)
        assertTrue(runUntil { !player.autoSyncRunning && kotlin.math.abs(SubtitleSettings.getSyncOffsetMs(player) - 1_500) <= 40 })
    }

    @Test
    fun aFetchCancelledWithThePlayerLeavesTheScreenAlone() {
        val player = open()
        // Holds the answer for the catalog result's id, whose route lists no subtitles.
        addons.heldPath = "/opensubs/subtitles/movie/tt0999.json"
        addons[addons.heldPath!!] = subs()
        player.fixMovie("The Night Train (1999)")
        // Waits until the held request has arrived, so the fetch is in flight when the activity is
        // destroyed.
        assertTrue(runUntil { addons.heldPath in addons.requests })
        opened!!.pause().stop().destroy()
        addons.release.countDown()
        // Lets 1.5 s pass so a late answer would have time to act. The empty result must not
        // produce the toast for a title with no subtitles.
        runUntil(1_500) { false }
        assertNotEquals("No online subtitles found for this title", ShadowToast.getTextOfLatestToast())
    }
}
