/*
 * Drives IptvLiveRecovery on Robolectric's paused main looper and records each callback as a
 * string, so tests can assert the exact order of retunes, recoveries and surrenders. The fake
 * performRetune marks the retune as expected and restarts the tune, as the real tuner does, so
 * each retune can stall again. The tests cover stall retunes up to MAX_ATTEMPTS followed by
 * surrender, a single retune for repeated errors with a reset after READY, at-once surrender on
 * AUTH, and silence while ineligible or offline.
 */
package com.drasaza.app.tv

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IptvLiveRecoveryTest {
    private val events = mutableListOf<String>()
    private var eligible = true
    /**
     * This is lateinit because the callbacks object refers to recovery, and recovery is assigned
     * only once the constructor returns.
     */
    private lateinit var recovery: IptvLiveRecovery

    init {
        recovery = IptvLiveRecovery(Handler(Looper.getMainLooper()), object : IptvLiveRecovery.Callbacks {
            override fun isEligible() = eligible
            override fun onEpisodeVisible(attempt: Int) = Unit
            override fun performRetune(source: String, attempt: Int) {
                events += "retune:$source:$attempt"
                // The tuner restarts the stream as a retune.
                recovery.setExpectRetune(true)
                recovery.onTuneStarted()
            }
            override fun onRecovered() { events += "recovered" }
            override fun onSurrender(source: String) { events += "surrender:$source" }
        })
    }

    /**
     * Moves the paused looper's clock forward by ms and runs every posted task that falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aStalledTuneIsRetunedUntilItSurrendersAndPlayRetries() {
        recovery.onTuneStarted()
        // At 100 ms short of STALL_MS, no retune may have fired yet.
        idle(IptvLiveRecovery.STALL_MS - 100)
        assertEquals(emptyList<String>(), events)
        // Allowing 60 s per attempt is a loose bound, so every stalled retune and the final
        // surrender all fall inside this one idle.
        idle(60_000L * IptvLiveRecovery.MAX_ATTEMPTS)
        val retunes = (1..IptvLiveRecovery.MAX_ATTEMPTS).map { "retune:video-stall:$it" }
        assertEquals(retunes + "surrender:video-stall", events)
        assertTrue(recovery.isSurrendered())
        // After the surrender, two more minutes pass with no further callback.
        idle(120_000)
        assertEquals(IptvLiveRecovery.MAX_ATTEMPTS + 1, events.size)
        // Play: a new episode, and READY ends it.
        recovery.userRetry("play-press")
        recovery.onReady()
        assertEquals(listOf("retune:play-press:1", "recovered"), events.takeLast(2))
        assertFalse(recovery.isSurrendered())
        idle(120_000)
        assertEquals("recovered", events.last())
    }

    @Test
    fun errorsRetuneOnceRecoveryResetsAndAuthSurrendersAtOnce() {
        recovery.onTuneStarted()
        recovery.onReady()
        assertTrue(recovery.onFatalError(IptvLiveRecovery.ErrorClass.NETWORK))
        // A second NETWORK error still returns true, yet only one retune follows, as the single
        // retune:error-network:1 below shows.
        assertTrue(recovery.onFatalError(IptvLiveRecovery.ErrorClass.NETWORK))
        // 1.5 s is enough for the pending retune to run.
        idle(1_500)
        recovery.onReady()
        assertEquals(listOf("retune:error-network:1", "recovered"), events)
        // The count starts over after a recovery.
        recovery.onEnded()
        idle(1_500)
        assertEquals("retune:ended:1", events.last())
        // AUTH surrenders at once, with no retune and no idle.
        assertTrue(recovery.onFatalError(IptvLiveRecovery.ErrorClass.AUTH))
        assertEquals("surrender:auth", events.last())
    }

    @Test
    fun nothingIsRetunedWhenIneligibleOrWhileOffline() {
        eligible = false
        recovery.onTuneStarted()
        // While ineligible, onFatalError answers false, and nothing fires even after a minute.
        assertFalse(recovery.onFatalError(IptvLiveRecovery.ErrorClass.OTHER))
        idle(60_000)
        assertEquals(emptyList<String>(), events)
        eligible = true
        recovery.setOffline(true)
        recovery.onEnded()
        idle(60_000)
        assertEquals(emptyList<String>(), events)
        recovery.setOffline(false)
        // Going back online runs, with no idle, the retune that onEnded asked for while offline.
        assertEquals(listOf("retune:ended:1"), events)
    }
}
