/*
 * Checks that the IPTV parsers read channel, source and list payloads from the Dart side. Three
 * channel maps (a live channel, a movie and a series episode) are parsed both as a Kotlin list of
 * maps and as a JSONArray. Both results go through one checker, so the two input paths must agree
 * field by field. Source parsing is expected to keep favourites, Xtream and list sources and to
 * drop Continue entries and entries without an id. List parsing is expected to fill in a default
 * name and builtin flag.
 */
package com.drasaza.app.tv

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IptvPayloadParsingTest {
    private val live = mapOf(
        "name" to "News", "url" to "http://h/live/u/p/1.ts", "channelNumber" to 7, "group" to "Info",
        "httpHeaders" to mapOf("user-agent" to "UA", "Referer" to "http://r", "X-Empty" to ""),
        "tvArchive" to "1", "tvArchiveDuration" to 3,
    )
    private val movie = mapOf(
        "name" to "Film", "url" to "http://h/movie/u/p/2.mp4", "duration" to 5400,
        "season" to -1, "episode" to -1, "tvArchiveDuration" to 0, "resumePositionMs" to 60_000,
    )

    private fun checkChannels(parsed: List<IptvChannelEntry>) {
        // The destructuring relies on all three entries being kept in input order, and index
        // records each entry's position.
        val (news, film, episode) = parsed
        assertEquals(listOf(0, 1, 2), parsed.map { it.index })
        assertTrue(news.isLive)
        assertEquals("live", news.contentType)
        // Header names are expected in canonical case (user-agent becomes User-Agent), and the
        // empty X-Empty value is dropped.
        assertEquals(mapOf("User-Agent" to "UA", "Referer" to "http://r"), news.httpHeaders)
        assertEquals(7, news.channelNumber)
        assertEquals(3, news.tvArchiveDuration)
        // A live channel's display name is its number, two spaces, then its name, so 7 and News
        // give "7  News". Without a number, only the name is shown.
        assertEquals("7  News", news.displayName)
        // A duration without a content type is a movie; bad season/episode/archive values drop.
        assertFalse(film.isLive)
        assertEquals("vod", film.contentType)
        assertEquals(60_000L, film.resumePositionMs)
        assertNull(film.season); assertNull(film.episode); assertNull(film.tvArchiveDuration)
        assertEquals("Film", film.displayName)
        // An explicit content type wins over the missing duration.
        assertFalse(episode.isLive)
        assertEquals(2, episode.season)
        assertEquals(true, episode.hasNextEpisode)
        // An entry with no httpHeaders key gets an empty map, not null.
        assertEquals(emptyMap<String, String>(), episode.httpHeaders)
    }

    private val episode = mapOf(
        "name" to "Ep", "url" to "http://h/series/u/p/3.mkv", "contentType" to "episodes",
        "season" to 2, "episode" to 4, "hasNextEpisode" to true, "seriesId" to "s1",
    )

    @Test
    fun channelsParseAlikeFromJsonAndFromLists() {
        checkChannels(parseIptvChannels(listOf(live, movie, episode)))
        // JSONArray(Collection) wraps each nested map as a JSONObject, so this call exercises the
        // JSON readers rather than the map readers.
        checkChannels(parseIptvChannels(JSONArray(listOf(live, movie, episode))))
    }

    @Test
    fun sourcesKeepTheirKindsAndDropContinueAndNameless() {
        val sources = parseIptvSources(JSONArray(listOf(
            mapOf("id" to "fav", "name" to "Favorites", "isFavorites" to true),
            mapOf("id" to "x", "isXtream" to true, "connectionResourceId" to "r1", "connectionResourceRevision" to 4),
            mapOf("id" to "l", "name" to "Mine", "isList" to true, "listId" to "L1"),
            mapOf("id" to "c", "name" to "Continue", "isContinue" to true),
            mapOf("name" to "No id"),
        )))
        // The Continue source and the entry with no id are dropped, while the Xtream source
        // without a name is kept.
        assertEquals(listOf("fav", "x", "l"), sources.map { it.id })
        assertTrue(sources[0].isFavorites)
        // The Xtream source, which has no name, is expected to be named IPTV.
        assertEquals("IPTV", sources[1].name)
        assertTrue(sources[1].isXtream)
        // An Int revision of 4 is read as a Long, and a source without one gets null.
        assertEquals(4L, sources[1].connectionResourceRevision)
        assertNull(sources[0].connectionResourceRevision)
        assertEquals("L1", sources[2].listId)
        val lists = parseIptvLists(JSONArray(listOf(mapOf("id" to "b", "isBuiltin" to true), mapOf("id" to "u", "name" to "U"))))
        // A builtin list with no name is called List, and isBuiltin defaults to false when absent.
        assertEquals(listOf(IptvListEntry("b", "List", true), IptvListEntry("u", "U", false)), lists)
    }
}
