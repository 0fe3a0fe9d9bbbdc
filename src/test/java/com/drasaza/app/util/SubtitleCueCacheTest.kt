/*
 * Checks that SubtitleCueCache.parse reads SRT and WebVTT text into timed SubtitleCue lists.
 */
package com.drasaza.app.util

import org.junit.Assert.assertEquals
import org.junit.Test

class SubtitleCueCacheTest {
    @Test
    fun srtCuesKeepTimesAndLinesAndSkipAMalformedBlock() {
        // Covers a byte-order mark, CRLF endings, an italic tag, an HTML entity and a second block
        // whose time isn't a number, which is dropped.
        val srt = "\uFEFF1\r\n00:00:01,500 --> 00:00:04,000\r\n<i>Hello</i> there\r\nsecond line\r\n\r\n" +
            "2\r\n00:00:0x,000 --> 00:00:06,000\r\nbroken\r\n\r\n" +
            "3\r\n01:02:03,040 --> 01:02:05,000\r\nLast &amp; final\r\n"
        // 01:02:03,040 is 3,600,000 + 120,000 + 3,000 + 40 = 3,723,040 ms.
        assertEquals(
            listOf(SubtitleCue(1500, 4000, "Hello there\nsecond line"), SubtitleCue(3_723_040, 3_725_000, "Last & final")),
            SubtitleCueCache.parse(srt),
        )
    }

    @Test
    fun webVttCuesWithIdsSettingsAndShortTimes() {
        // The NOTE block and the cue id "intro" are skipped and cue settings are ignored. The
        // short time 00:05.250 reads as 5,250 ms. Voice and class tags are removed, and the
        // expected list is in start order, not file order.
        val vtt = "WEBVTT\n\nNOTE a comment\n\nintro\n00:05.250 --> 00:07.000 align:start position:10%\n<v Anna>Hi</v>\n\n" +
            "00:00:02.000 --> 00:00:03.000\n<c.yellow>First</c>\nand more\n"
        assertEquals(
            listOf(SubtitleCue(2000, 3000, "First\nand more"), SubtitleCue(5250, 7000, "Hi")),
            SubtitleCueCache.parse(vtt),
        )
    }
}
