/*
 * Checks that DockFormatTags.detect turns release-style file names into format tags, read here by
 * their short and long labels, and that a tag is matched only as a whole token, not inside a
 * longer word.
 */
package com.drasaza.app.tv

import org.junit.Assert.assertEquals
import org.junit.Test

class DockFormatTagsTest {
    private fun chips(name: String) = DockFormatTags.detect(name).map { it.short }

    @Test
    fun releaseNamesGiveChipsInOrder() {
        // The expected chips follow a fixed order rather than name order: DV comes before HDR even
        // though HDR10 precedes it in the name, and DDP5.1 gives no DD+ chip when Atmos is
        // present.
        assertEquals(listOf("4K", "DV", "HDR", "ATMOS", "HEVC"), chips("Show.S01E02.2160p.WEB-DL.DDP5.1.Atmos.DV.HDR10.HEVC-GRP"))
        assertEquals(listOf("1080p", "DD+", "HEVC"), chips("Movie (2019) 1080p BluRay DDP5.1 x265"))
        assertEquals(listOf("4K", "HDR10+", "TRUEHD", "REMUX"), chips("Film.2160p.UHD.BluRay.REMUX.HDR10+.TrueHD.7.1-X"))
        assertEquals(listOf("720p", "DTS-HD"), chips("film_720p_dts-hd_ma"))
    }

    @Test
    fun tagsAreWholeTokens() {
        assertEquals(listOf("1080p"), chips("Old.Movie.1080p.DVDRip.Hdrama"))
        assertEquals(emptyList<String>(), chips("Atmosphere of Hardvision"))
        assertEquals("Dolby Vision", DockFormatTags.detect("x.dovi.mkv").single().long)
    }
}
