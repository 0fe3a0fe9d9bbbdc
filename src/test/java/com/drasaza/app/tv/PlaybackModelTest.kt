/*
 * Checks the playback model helpers. PlaybackItem.fromMap must read a Dart-side map into typed
 * fields, reject a missing or non-string title or url, and turn mistyped optional fields into null
 * or empty. The late-metadata merges choose between the item's value, newly arrived metadata and
 * what the player already reports. ShowShuffle must cover every episode except the current one
 * before repeating, and must skip attempted episodes.
 */
package com.drasaza.app.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackModelTest {
    @Test
    fun fromMapReadsAGoodItem() {
        val item = PlaybackItem.fromMap(
            mapOf(
                "id" to "tt1:1:2", "title" to "Pilot", "url" to "", "index" to 3, "season" to 1, "episode" to 2,
                "sizeBytes" to 1_500_000_000, "resumePositionMs" to 90_000, "durationMs" to 2_400_000L,
                "traktProgressPercent" to 12.5, "watched" to false, "httpHeaders" to mapOf("Authorization" to "Bearer x", "Empty" to ""),
            ),
        )
        assertEquals("tt1:1:2", item.id)
        assertEquals("", item.url)
        assertEquals(3, item.index)
        assertEquals(1 to 2, item.season to item.episode)
        assertEquals(1_500_000_000L, item.sizeBytes)
        assertEquals(90_000L, item.resumePositionMs)
        assertEquals(2_400_000L, item.durationMs)
        assertEquals(12.5, item.traktProgressPercent!!, 0.0)
        // The header with an empty value is dropped.
        assertEquals(mapOf("Authorization" to "Bearer x"), item.httpHeaders)
        // Season and episode are zero-padded to two digits, so 1 and 2 give S01 E02.
        assertEquals("S01 E02", item.seasonEpisodeLabel())
    }

    @Test
    fun fromMapRejectsMalformedItemsAndIgnoresMistypedExtras() {
        // Each map either lacks title or url or gives one of them a non-string type, and each must
        // throw IllegalArgumentException.
        for (bad in listOf(mapOf("url" to "http://x"), mapOf("title" to "T"), mapOf("title" to 5, "url" to "http://x"), mapOf("title" to "T", "url" to 7))) {
            try {
                PlaybackItem.fromMap(bad)
                fail("accepted $bad")
            } catch (expected: IllegalArgumentException) {
            }
        }
        // Mistyped optional fields are ignored rather than rejected.
        val item = PlaybackItem.fromMap(mapOf("title" to "T", "url" to "http://x", "season" to "one", "durationMs" to "long", "httpHeaders" to "h"))
        assertNull(item.season)
        assertNull(item.durationMs)
        assertTrue(item.httpHeaders.isEmpty())
    }

    @Test
    fun lateMetadataDoesNotClobberTheCurrentItem() {
        // On the current episode, once the player has moved (20 s), the item keeps its 5 s. At
        // player position 0, or for another episode, the late 60 s wins. A null late value keeps
        // the existing 5 s.
        assertEquals(5_000L, mergeLateMetadataResumePosition(5_000L, 60_000L, playerPositionMs = 20_000L, isCurrentEpisode = true))
        assertEquals(60_000L, mergeLateMetadataResumePosition(5_000L, 60_000L, playerPositionMs = 0L, isCurrentEpisode = true))
        assertEquals(60_000L, mergeLateMetadataResumePosition(5_000L, 60_000L, playerPositionMs = 0L, isCurrentEpisode = false))
        assertEquals(5_000L, mergeLateMetadataResumePosition(5_000L, null, playerPositionMs = 0L, isCurrentEpisode = false))
        // On the current episode, a player duration of 2,500,000 ms beats the late 1,800,000 ms,
        // even when the item had no duration. With no player duration, or on another episode, the
        // late value wins. A null late value keeps the item's own value.
        assertEquals(2_500_000L, mergeLateMetadataDuration(2_500_000L, 1_800_000L, playerDurationMs = 2_500_000L, isCurrentEpisode = true))
        assertEquals(2_500_000L, mergeLateMetadataDuration(null, 1_800_000L, playerDurationMs = 2_500_000L, isCurrentEpisode = true))
        assertEquals(1_800_000L, mergeLateMetadataDuration(null, 1_800_000L, playerDurationMs = 0L, isCurrentEpisode = true))
        assertEquals(1_800_000L, mergeLateMetadataDuration(2_500_000L, 1_800_000L, playerDurationMs = 0L, isCurrentEpisode = false))
        assertEquals(2_500_000L, mergeLateMetadataDuration(2_500_000L, null, playerDurationMs = 0L, isCurrentEpisode = false))
    }

    @Test
    fun shufflePlaysEveryEpisodeOnceBeforeRepeating() {
        val all = (1..6).map { ShuffleEpisode(1, it) }
        val current = all[0]
        val shuffle = ShowShuffle()
        // Five picks among six episodes, with the first one current, cover the other five exactly
        // once.
        val firstRound = List(5) { shuffle.pick(all, current, emptySet())!! }
        assertEquals(all.drop(1).toSet(), firstRound.toSet())
        // The next five picks again cover all five, so the cycle starts over once it is used up.
        val secondRound = List(5) { shuffle.pick(all, current, emptySet())!! }
        assertEquals(all.drop(1).toSet(), secondRound.toSet())
        val attempted = all.drop(2).toSet()
        // With episodes 3 to 6 attempted, only episode 2 remains, and it is returned each time
        // even though it was just picked.
        repeat(3) { assertEquals(all[1], shuffle.pick(all, current, attempted)) }
        // When no episode other than the current one exists, the pick is null.
        assertNull(shuffle.pick(listOf(current), current, emptySet()))
        // The first pick of a fresh shuffle is not the current episode.
        assertNotEquals(current, ShowShuffle().pick(all, current, emptySet()))
    }
}
