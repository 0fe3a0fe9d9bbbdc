package com.drasaza.app.util

import kotlin.math.sqrt

/**
 * Finds the shift that lines subtitle cues up with the speech the audio tap heard. A shift d
 * shows each cue d ms later (the sync offset). Every cue start votes for the shifts that would
 * put it on a speech onset within reach; the votes of the right shift pile up in one place,
 * the others spread evenly. The pile must stand clear of that spread and of the next best pile,
 * or the result is [AlignResult.NoMatch].
 */
object SubtitleAligner {
    // 23.976 fps subtitles on a 25 fps release and the reverse.
    private val FRAME_RATE_RATIOS = doubleArrayOf(1.0, 25.0 / 23.976, 23.976 / 25.0)
    private const val FINE_MS = 10L
    private const val PEAK_HALF_WIDTH_MS = 1000L

    private class Peak(val ratio: Double, val shiftMs: Long, val votes: Int, val z: Double, val contrast: Double)

    /**
     * @param maxShiftMs shifts tried run from -maxShiftMs to +maxShiftMs
     * @param minSpeechMs below this much anchored speech the answer is [AlignResult.NotEnoughAudio]
     * @param toleranceMs how close a cue start must land to a speech onset to count
     * @param minMatchedCues cue starts that must land on onsets at the best shift
     * @param minPeakZ how far those votes must stand above the even spread, in standard deviations
     * @param minPeakRatio the best pile over the best pile more than 1 s away
     * @param speedRatios cue time stretches to try; a best match at a ratio other than 1 is [AlignResult.Drift]
     */
    fun align(
        segments: List<FeatureSegment>,
        cues: List<CueSpan>,
        maxShiftMs: Double = 120_000.0,
        minSpeechMs: Double = 20_000.0,
        toleranceMs: Int = 200,
        minMatchedCues: Int = 12,
        minPeakZ: Double = 10.0,
        minPeakRatio: Double = 3.0,
        speedRatios: DoubleArray = FRAME_RATE_RATIOS,
    ): AlignResult {
        val spans = segments.filter { it.anchorMs != Long.MIN_VALUE && it.durationMs > 0 }.sortedBy { it.anchorMs }
        // Overlapping segments are one stretch of speech with one onset.
        val onsets = ArrayList<Long>()
        var total = 0L
        var reach = Long.MIN_VALUE
        for (s in spans) {
            val end = s.anchorMs + s.durationMs
            if (s.anchorMs > reach) { onsets.add(s.anchorMs); total += s.durationMs } else if (end > reach) total += end - reach
            reach = maxOf(reach, end)
        }
        if (total < minSpeechMs) return AlignResult.NotEnoughAudio((total / 1000).toInt())
        val peaks = speedRatios.map { findPeak(onsets.toLongArray(), cues, it, maxShiftMs.toLong(), toleranceMs.toLong()) }
        val best = peaks.filter { it.z >= minPeakZ && it.contrast >= minPeakRatio && it.votes >= minMatchedCues }.maxByOrNull { it.z }
            ?: return AlignResult.NoMatch(peaks.maxOfOrNull { it.votes } ?: 0)
        return if (best.ratio == 1.0) AlignResult.Synced(best.shiftMs, best.votes, best.z)
        else AlignResult.Drift(best.ratio, best.shiftMs)
    }

    /** The usual search range first, then a wide one (a file cut for another release) held to a stricter bar. */
    fun alignTiered(segments: List<FeatureSegment>, cues: List<CueSpan>): AlignResult {
        val near = align(segments, cues)
        if (near !is AlignResult.NoMatch) return near
        return align(segments, cues, maxShiftMs = 600_000.0, toleranceMs = 250, minPeakZ = 12.0, minPeakRatio = 3.5)
    }

    private fun findPeak(onsets: LongArray, cues: List<CueSpan>, ratio: Double, maxShift: Long, tolerance: Long): Peak {
        val bins = (2 * maxShift / FINE_MS + 1).toInt()
        val hist = IntArray(bins)
        var votes = 0
        for (cue in cues) {
            val start = (cue.startMs * ratio).toLong()
            var i = onsets.binarySearch(start - maxShift).let { if (it < 0) -it - 1 else it }
            while (i < onsets.size && onsets[i] <= start + maxShift) {
                hist[((onsets[i] - start + maxShift) / FINE_MS).toInt()]++
                votes++
                i++
            }
        }
        val prefix = IntArray(bins + 1)
        for (i in 0 until bins) prefix[i + 1] = prefix[i] + hist[i]
        val w = (tolerance / FINE_MS).toInt().coerceAtLeast(1)
        fun window(i: Int) = prefix[minOf(bins, i + w + 1)] - prefix[maxOf(0, i - w)]
        val peakIdx = (0 until bins).maxByOrNull { window(it) } ?: 0
        val peak = window(peakIdx)
        // The shift is the mean of the votes in the pile.
        var sum = 0.0
        for (j in maxOf(0, peakIdx - w)..minOf(bins - 1, peakIdx + w)) sum += hist[j].toDouble() * (j * FINE_MS - maxShift)
        val shift = if (peak > 0) Math.round(sum / peak) else 0L
        val spread = votes.toDouble() * (2 * w + 1) / bins
        val z = (peak - spread) / sqrt(maxOf(spread, 1.0))
        val away = maxOf(PEAK_HALF_WIDTH_MS / FINE_MS, 2L * w).toInt()
        val runnerUp = (0 until bins).filter { kotlin.math.abs(it - peakIdx) > away }.maxOfOrNull { window(it) } ?: 0
        return Peak(ratio, shift, peak, z, peak.toDouble() / maxOf(runnerUp, 1))
    }
}
