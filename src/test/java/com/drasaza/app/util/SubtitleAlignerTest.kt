package com.drasaza.app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Random

class SubtitleAlignerTest {
    // Speech bursts of 1-4 s with 0.5-3 s gaps over ten minutes (java.util.Random: kotlin's probes android.os.Build outside the sandbox).
    private fun speech(seed: Long): List<FeatureSegment> {
        val r = Random(seed)
        var t = 5_000L
        val out = ArrayList<FeatureSegment>()
        while (t < 600_000L) {
            val d = 1_000L + r.nextInt(3_000)
            out.add(FeatureSegment(t, d))
            t += d + 500L + r.nextInt(2_500)
        }
        return out
    }

    @Test
    fun findsTheShiftBetweenSpeechAndCues() {
        val segs = speech(1) + FeatureSegment(Long.MIN_VALUE, 60_000)
        // The subtitle file runs 2.3 s ahead of the speech: it must be shown 2300 ms later.
        val cues = segs.filter { it.anchorMs != Long.MIN_VALUE }.map { CueSpan(it.anchorMs - 2_300, it.anchorMs - 2_300 + it.durationMs, "x") }
        val result = SubtitleAligner.alignTiered(segs, cues)
        assertTrue(result.toString(), result is AlignResult.Synced && kotlin.math.abs(result.offsetMs - 2_300) <= 50)
        // The verify tuning finds the residual of cues already shifted by a close offset.
        val residual = SubtitleAligner.align(segs, cues.map { CueSpan(it.startMs + 2_000, it.endMs + 2_000, it.text) },
            10000.0, 25000.0, 300, 8, 8.0, 2.5, doubleArrayOf(1.0))
        assertTrue(residual.toString(), residual is AlignResult.Synced && kotlin.math.abs(residual.offsetMs - 300) <= 50)
    }

    @Test
    fun refusesCuesThatDoNotFollowTheSpeech() {
        val unrelated = speech(2).map { CueSpan(it.anchorMs, it.anchorMs + it.durationMs, "x") }
        val result = SubtitleAligner.alignTiered(speech(1), unrelated)
        assertTrue(result.toString(), result is AlignResult.NoMatch)
        assertEquals(AlignResult.NotEnoughAudio(5), SubtitleAligner.align(listOf(FeatureSegment(0, 5_000)), unrelated))
    }
}
