/*
 * Checks that sync offsets are stored under the identity the registered provider returns when the
 * offset is set. Resetting clears the current offset but keeps the stored ones. Setting zero
 * forgets the entry, and with no identity the offset is kept only as the current value.
 */
package com.drasaza.app.util

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubtitleSettingsTest {
    @Test
    fun offsetIsRememberedPerSubtitleAndRecalledAfterAReset() {
        val ctx = RuntimeEnvironment.getApplication()
        var identity: String? = "item|ext:a.srt"
        // The lambda reads the var at each call, so changing identity changes the key the next set
        // is stored under.
        SubtitleSettings.setActiveSubtitleIdentityProvider(ctx) { identity }
        SubtitleSettings.setSyncOffsetMs(ctx, 1_500)
        identity = "item|ext:b.srt"
        SubtitleSettings.setSyncOffsetMs(ctx, -700)
        SubtitleSettings.resetSyncOffset()
        assertEquals(0L, SubtitleSettings.getSyncOffsetMs(ctx))
        // After the reset the current offset is 0, yet both earlier values can still be recalled
        // under their identities.
        assertEquals(1_500L, SubtitleSettings.recallSyncOffset(ctx, "item|ext:a.srt"))
        assertEquals(-700L, SubtitleSettings.recallSyncOffset(ctx, "item|ext:b.srt"))
        assertNull(SubtitleSettings.recallSyncOffset(ctx, "item|emb"))
        // Back to zero forgets it, so no "restored" offset comes back.
        SubtitleSettings.setSyncOffsetMs(ctx, 0)
        // Zero erases the stored entry, so no restored offset would come back for b.srt.
        assertNull(SubtitleSettings.recallSyncOffset(ctx, "item|ext:b.srt"))
        // With no subtitle resolved nothing is remembered.
        identity = null
        SubtitleSettings.setSyncOffsetMs(ctx, 900)
        assertEquals(900L, SubtitleSettings.getSyncOffsetMs(ctx))
        // With a null identity the 900 stays current but nothing is stored, not even under the
        // text "null".
        assertNull(SubtitleSettings.recallSyncOffset(ctx, "null"))
    }
}
