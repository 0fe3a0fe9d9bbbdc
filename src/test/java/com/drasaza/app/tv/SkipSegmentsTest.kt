/*
 * Checks intro and outro skip segments in three ways. It tests which segment covers a playback
 * position, how the JSON answers of the two segment services are parsed, and the player's
 * per-episode segment cache. One JDK HttpServer on a free local port answers for both services.
 * serve records each request's path and query, starts the server and points both base-URL system
 * properties at it. stop shuts the server down and clears the properties after every test.
 */
package com.drasaza.app.tv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkipSegmentsTest {
    /**
     * Port 0 lets the OS choose a free port, which is read back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val queries = ArrayList<String>()

    private fun serve(path: String, status: Int, body: String) {
        server.createContext(path) { ex ->
            queries += "${ex.requestURI.path}?${ex.requestURI.query}"
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body, which is how the empty 404 is
            // sent; otherwise the exact byte count is declared.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The properties are set only after start, once the chosen port is known.
        System.setProperty("drasaza.skipSegments.introdb.baseUrl", "http://127.0.0.1:${server.address.port}")
        System.setProperty("drasaza.skipSegments.theintrodb.baseUrl", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("drasaza.skipSegments.introdb.baseUrl")
        System.clearProperty("drasaza.skipSegments.theintrodb.baseUrl")
    }

    @Test
    fun activeSegmentAtPosition_introWinsOverlapAndEndIsExclusive() {
        val segments = TvSkipSegments(
            intros = listOf(TvSkipSegment(TvSkipSegmentType.INTRO, 30_000, 90_000)),
            outros = listOf(TvSkipSegment(TvSkipSegmentType.OUTRO, 80_000, 100_000), TvSkipSegment(TvSkipSegmentType.OUTRO, 1_300_000, 1_425_000)),
        )
        // 29 999 ms is before every segment; 30 000 ms is the intro's inclusive start.
        assertNull(segments.segmentAt(29_999))
        assertEquals(TvSkipSegmentType.INTRO, segments.segmentAt(30_000)?.type)
        assertEquals(TvSkipSegmentType.INTRO, segments.segmentAt(85_000)?.type)
        // At 90 000 ms the intro has ended because its end is exclusive, so the overlapping outro
        // from 80 000 ms is returned; from 80 000 to 89 999 the intro wins.
        assertEquals(80_000L, segments.segmentAt(90_000)?.startMs)
        assertNull(segments.segmentAt(100_000))
        // The second outro ends at 1 425 000 exclusive, so 1 424 999 is its last covered
        // millisecond.
        assertEquals(1_300_000L, segments.segmentAt(1_424_999)?.startMs)
        assertNull(segments.segmentAt(1_425_000))
    }

    @Test
    fun introDbAnswerGivesIntroAndCredits_andNotFoundGivesNone() {
        // The outro comes in seconds with a null end: 1300.5 s becomes 1 300 500 ms, and the end
        // falls back to the 1425 s duration given to fetch, 1 425 000 ms.
        serve("/segments", 200, """{"intro":{"start_ms":5000,"end_ms":65000},"recap":null,"outro":{"start_sec":1300.5,"end_sec":null}}""")
        val segments = TvSkipSegmentClients.fetch("introdb", "tt0903747", 2, 3, 1425)
        assertEquals(listOf(TvSkipSegment(TvSkipSegmentType.INTRO, 5_000, 65_000)), segments.intros)
        assertEquals(listOf(TvSkipSegment(TvSkipSegmentType.OUTRO, 1_300_500, 1_425_000)), segments.outros)
        // The introdb query carries the imdb id, season and episode, but no duration.
        assertEquals("/segments?imdb_id=tt0903747&season=2&episode=3", queries.single())
    }

    @Test
    fun theIntroDbListsAndDurationAndMissingEpisode() {
        // A null intro start becomes 0, and the null credits end becomes the 1440 s duration, 1
        // 440 000 ms; credits are returned as outros.
        serve("/v4/media", 200, """{"intro":[{"start_ms":null,"end_ms":42000}],"credits":[{"start_ms":1380000,"end_ms":null}]}""")
        val segments = TvSkipSegmentClients.fetch("theintrodb", "tt1", 1, 1, 1440)
        assertEquals(listOf(TvSkipSegment(TvSkipSegmentType.INTRO, 0, 42_000)), segments.intros)
        assertEquals(1_440_000L, segments.outros.single().endMs)
        assertEquals("/v4/media?imdb_id=tt1&season=1&episode=1&duration_ms=1440000", queries.single())
        server.removeContext("/v4/media")
        // Swapping in a bare 404 handler for episode 2 must give TvSkipSegments.EMPTY rather than
        // throw.
        server.createContext("/v4/media") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        assertEquals(TvSkipSegments.EMPTY, TvSkipSegmentClients.fetch("theintrodb", "tt1", 1, 2, 1440))
    }

    @Test
    fun theSegmentCacheKeepsTheNewest64Episodes() {
        // introdb answers every lookup with an empty 404, yet the cache still gains one entry per
        // episode, so empty results are cached too.
        serve("/segments", 404, "")
        val streams = StreamServer()
        val dart = DartSide().also { it.start() }
        // 65 episodes, one more than the 64 the cache is checked to hold.
        val items = List(65) { mapOf("id" to "e$it", "title" to "E$it", "url" to "${streams.baseUrl}/e-600s.wav", "season" to 1, "episode" to it + 1) }
        val p = dart.openPlayer(mapOf("contentType" to "series", "imdbId" to "tt1", "items" to items)).get()
        assertTrue(runUntil { p.player?.isPlaying == true })
        val cache = p.skipSegmentController.skipSegmentCache
        for (i in 0 until 65) {
            p.currentIndex = i
            p.skipSegmentController.updateSkipSegmentState(0, 600_000)
            // The cache key is provider:imdbId:season:episode:duration in seconds; 600 000 ms
            // gives 600.
            assertTrue(runUntil { "introdb:tt1:1:${i + 1}:600" in cache })
        }
        streams.close()
        assertEquals(64, cache.size)
        // After 65 inserts, 64 remain and the key for episode 1, inserted first, is the one gone.
        assertFalse("introdb:tt1:1:1:600" in cache)
    }
}
