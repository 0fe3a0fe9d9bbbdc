/*
 * Unit tests for the startup failover pieces. StartupFailoverCursor picks the next source index to
 * try, StremioSource.failureKey identifies a failed release, and startupRecoveryIsConsumed decides
 * whether recovery is used up. The cursor is driven in order. beginInitial takes the source count,
 * then nextIndex is called per failure with optional recovery candidates and an allow predicate.
 * commit ends failover so that later nextIndex calls give null.
 */
package com.drasaza.app.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupFailoverTest {
    /**
     * Sources differ by index, name and hash, with sizes growing with the index.
     */
    private fun source(index: Int, name: String, hash: String) = StremioSource(
        index = index, name = name, infohash = hash, directUrl = null, streamType = "torrent",
        sizeBytes = 1_000L * (index + 1), seeders = 1, source = "addon", quality = "HD",
    )

    @Test
    fun nextSourceFollowsTheOriginWrapsRoundAndStopsAtMaxAttempts() {
        val cursor = StartupFailoverCursor(rememberedOriginIndex = 2, maxAttempts = 4)
        // beginInitial starts at the remembered origin, 2 of 4 sources.
        assertEquals(2, cursor.beginInitial(4))
        assertEquals(3, cursor.nextIndex(4, null) { true })
        // With 0 refused, the walk after 3 wraps past 0 to 1; attempts count the origin plus two
        // picks, 3.
        assertEquals(1, cursor.nextIndex(4, null) { it != 0 })
        assertEquals(3, cursor.attempts)
        // 0 is still refused and 1, 2 and 3 are used, so nothing is left to try.
        assertNull("sources 0 refused, 1-3 tried", cursor.nextIndex(4, null) { it != 0 })
        assertEquals(0, cursor.nextIndex(4, null) { true })
        // Allowing 0 makes it the fourth attempt, after which maxAttempts 4 stops the cursor.
        assertNull("max attempts reached", cursor.nextIndex(4, null) { true })
    }

    @Test
    fun recoveryCandidatesComeFirstAndCommitEndsFailover() {
        val cursor = StartupFailoverCursor(rememberedOriginIndex = 0, maxAttempts = 5)
        cursor.beginInitial(6)
        // Recovery candidates come before the saved order; 9 is out of range for 6 sources, so 5
        // is picked.
        assertEquals(5, cursor.nextIndex(6, listOf(9, 5, 4)) { true })
        // An empty candidate list gives null instead of falling back to the saved order.
        assertNull("recovery produced nothing", cursor.nextIndex(6, emptyList()) { true })
        cursor.commit()
        assertNull(cursor.nextIndex(6, null) { true })
        // With zero sources, beginInitial has no index to start from.
        assertNull("no sources", StartupFailoverCursor(0, 3).beginInitial(0))
    }

    @Test
    fun aReleaseThatFailedForAnyReasonIsSkippedAndDecoderFailuresStayApart() {
        val failed = mutableSetOf<List<Any?>>()
        val broken = source(0, "Show.S01E01.1080p", "ABC")
        failed.add(broken.failureKey("startup-timeout"))
        // A source with the same name and a hash differing only in case matches the key recorded
        // with a startup-timeout reason, even when its key is built without a reason.
        val sameRelease = source(0, "Show.S01E01.1080p", "abc")
        val other = source(1, "Show.S01E01.720p", "def")
        assertTrue(sameRelease.failureKey() in failed)
        assertFalse(other.failureKey() in failed)
        val undecodable = source(2, "Show.S01E01.2160p", "fff")
        failed.add(undecodable.failureKey("player:ERROR_CODE_DECODING_FAILED"))
        assertTrue(undecodable.failureKey("player:ERROR_CODE_DECODING_FAILED") in failed)
        // A decoding failure keyed with its reason does not count as a failure of the release in
        // general.
        assertNotEquals(undecodable.failureKey(), undecodable.failureKey("player:ERROR_CODE_DECODING_FAILED"))
    }

    @Test
    fun recoveryIsUsedUpOnlyWithoutSavedSources() {
        // With saved sources left, recovery is not consumed even at max attempts. Without them, it
        // is consumed once candidates were produced or attempts reach the max, but not at 2 of 5
        // with none produced.
        assertFalse(startupRecoveryIsConsumed(hasRemainingSavedSources = true, producedCandidates = true, attempts = 5, maxAttempts = 5))
        assertTrue(startupRecoveryIsConsumed(hasRemainingSavedSources = false, producedCandidates = true, attempts = 1, maxAttempts = 5))
        assertTrue(startupRecoveryIsConsumed(hasRemainingSavedSources = false, producedCandidates = false, attempts = 5, maxAttempts = 5))
        assertFalse(startupRecoveryIsConsumed(hasRemainingSavedSources = false, producedCandidates = false, attempts = 2, maxAttempts = 5))
    }
}
