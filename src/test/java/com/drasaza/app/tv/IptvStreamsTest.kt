/*
 * Checks that xtreamTsTwin turns HLS URLs with paths like /live/u/p/123 or /u/p/9 into their .ts
 * twin, matching the extension case-insensitively, keeping the query and adding .ts to a bare id.
 * It expects null for .ts URLs, other path shapes and non-HTTP schemes. It also checks that
 * isSegmentedStreamUrl ignores the query.
 */
package com.drasaza.app.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class IptvStreamsTest {
    @Test
    fun anXtreamHlsUrlHasATsTwinAndOtherUrlsNone() {
        assertEquals("http://h:8080/live/u/p/123.ts", xtreamTsTwin("http://h:8080/live/u/p/123.m3u8"))
        assertEquals("https://h/u/p/9.ts?token=a", xtreamTsTwin("https://h/u/p/9.M3U8?token=a"))
        assertEquals("http://h/live/u/p/5.ts", xtreamTsTwin("http://h/live/u/p/5"))
        assertNull(xtreamTsTwin("http://h/live/u/p/123.ts"))
        assertNull(xtreamTsTwin("http://h/hls/channel/index.m3u8"))
        assertNull(xtreamTsTwin("rtmp://h/live/u/p/1.m3u8"))
        assertTrue(isSegmentedStreamUrl("http://h/live/u/p/123.m3u8?x=1"))
        assertFalse(isSegmentedStreamUrl("http://h/live/u/p/123.ts"))
    }
}
