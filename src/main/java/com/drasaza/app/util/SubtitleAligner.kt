package com.drasaza.app.util

import kotlin.math.abs

/**
 * Finds the shift that lines subtitle cues up with the speech the audio tap heard. A shift d
 * shows each cue d ms later (the sync offset). Each candidate shift is scored by how much cue
 * time falls on speech beyond what the speech density alone would give; the best shift must
 * stand out from the scores of shifts away from it, or the result is [AlignResult.NoMatch].
 */
object SubtitleAligner {
    // 23.976 fps subtitles on a 25 fps release and the reverse.
    private val FRAME_RATE_RATIOS = doubleArrayOf(1.0, 25.0 / 23.976, 23.976 / 25.0)
    private const val REFINE_STEP_MS = 10L
    private const val PEAK_HALF_WIDTH_MS = 2000.0

    private class Speech(val starts: LongArray, val ends: LongArray) {
        val from get() = starts.first()
        val to get() = ends.last()

        fun overlap(a: Long, b: Long): Long {
            var lo = 0
            var hi = starts.size
            while (lo < hi) { val mid = (lo + hi) ushr 1; if (ends[mid] <= a) lo = mid + 1 else hi = mid }
            var sum = 0L
            var i = lo
            while (i < starts.size && starts[i] < b) {
                sum += minOf(b, ends[i]) - maxOf(a, starts[i])
                i++
            }
            return sum
        }
    }

    private class Peak(val ratio: Double, val shiftMs: Long, val score: Double, val z: Double, val contrast: Double, val matched: Int)

    /**
     * @param maxShiftMs shifts tried run from -maxShiftMs to +maxShiftMs
     * @param minSpeechMs below this much anchored speech the answer is [AlignResult.NotEnoughAudio]
     * @param stepMs spacing of the coarse search (refined to 10 ms around the best shift)
     * @param minMatchedCues cues that must fall mostly on speech at the best shift
     * @param minPeakZ how far the best score must stand above the others, in robust deviations
     * @param minPeakRatio best score over the best score of shifts more than 2 s away
     * @param speedRatios cue time stretches to try; a best match at a ratio other than 1 is [AlignResult.Drift]
     */
    fun align(
        segments: List<FeatureSegment>,
        cues: List<CueSpan>,
        maxShiftMs: Double = 120_000.0,
        minSpeechMs: Double = 20_000.0,
        stepMs: Int = 100,
        minMatchedCues: Int = 12,
        minPeakZ: Double = 10.0,
        minPeakRatio: Double = 3.0,
        speedRatios: DoubleArray = FRAME_RATE_RATIOS,
    ): AlignResult {
        val speech = mergeSpeech(segments) ?: return AlignResult.NotEnoughAudio(0)
        var total = 0L
        for (i in speech.starts.indices) total += speech.ends[i] - speech.starts[i]
        if (total < minSpeechMs) return AlignResult.NotEnoughAudio((total / 1000).toInt())
        val density = total.toDouble() / (speech.to - speech.from)
        val peaks = speedRatios.map { findPeak(speech, density, cues, it, maxShiftMs.toLong(), stepMs.toLong().coerceAtLeast(1)) }
        val passing = peaks.filter { it.z >= minPeakZ && it.contrast >= minPeakRatio && it.matched >= minMatchedCues }
        val best = passing.maxByOrNull { it.z }
            ?: return AlignResult.NoMatch(peaks.maxOfOrNull { it.matched } ?: 0)
        return if (best.ratio == 1.0) AlignResult.Synced(best.shiftMs, best.matched, best.score)
        else AlignResult.Drift(best.ratio, best.shiftMs)
    }

    /** The usual search range first, then a wide one (a file cut for another release) held to a stricter bar. */
    fun alignTiered(segments: List<FeatureSegment>, cues: List<CueSpan>): AlignResult {
        val near = align(segments, cues)
        if (near !is AlignResult.NoMatch) return near
        return align(segments, cues, maxShiftMs = 600_000.0, stepMs = 250, minPeakZ = 12.0, minPeakRatio = 3.5)
    }

    private fun mergeSpeech(segments: List<FeatureSegment>): Speech? {
        val spans = segments.filter { it.anchorMs != Long.MIN_VALUE && it.durationMs > 0 }.sortedBy { it.anchorMs }
        if (spans.isEmpty()) return null
        val starts = ArrayList<Long>()
        val ends = ArrayList<Long>()
        for (s in spans) {
            val end = s.anchorMs + s.durationMs
            if (ends.isNotEmpty() && s.anchorMs <= ends.last()) ends[ends.lastIndex] = maxOf(ends.last(), end)
            else { starts.add(s.anchorMs); ends.add(end) }
        }
        return Speech(starts.toLongArray(), ends.toLongArray())
    }

    private fun findPeak(speech: Speech, density: Double, cues: List<CueSpan>, ratio: Double, maxShift: Long, step: Long): Peak {
        val starts = LongArray(cues.size) { (cues[it].startMs * ratio).toLong() }
        val ends = LongArray(cues.size) { (cues[it].endMs * ratio).toLong() }
        fun score(d: Long): Double {
            var sum = 0.0
            for (i in starts.indices) {
                val a = maxOf(starts[i] + d, speech.from)
                val b = minOf(ends[i] + d, speech.to)
                if (b > a) sum += speech.overlap(a, b) - density * (b - a)
            }
            return sum
        }
        val shifts = (-maxShift..maxShift step step).toList()
        val scores = DoubleArray(shifts.size) { score(shifts[it]) }
        val bestIdx = scores.indices.maxByOrNull { scores[it] } ?: 0
        var bestShift = shifts[bestIdx]
        var bestScore = scores[bestIdx]
        var d = bestShift - step
        while (d <= bestShift + step) {
            val s = score(d)
            if (s > bestScore) { bestScore = s; bestShift = d }
            d += REFINE_STEP_MS
        }
        val away = shifts.indices.filter { abs(shifts[it] - bestShift) > maxOf(PEAK_HALF_WIDTH_MS, 2.0 * step) }.map { scores[it] }
        val background = away.ifEmpty { scores.filterIndexed { i, _ -> i != bestIdx } }.sorted()
        val median = if (background.isEmpty()) 0.0 else background[background.size / 2]
        val mad = if (background.isEmpty()) 0.0 else background.map { abs(it - median) }.sorted()[background.size / 2] * 1.4826
        val z = when {
            bestScore <= median -> 0.0
            mad > 0.0 -> (bestScore - median) / mad
            else -> Double.POSITIVE_INFINITY
        }
        val runnerUp = background.lastOrNull() ?: 0.0
        val contrast = when {
            bestScore <= 0.0 -> 0.0
            runnerUp <= 0.0 -> Double.POSITIVE_INFINITY
            else -> bestScore / runnerUp
        }
        var matched = 0
        for (i in starts.indices) {
            val a = starts[i] + bestShift
            val b = ends[i] + bestShift
            if (b > a && a >= speech.from && b <= speech.to && speech.overlap(a, b) * 2 >= b - a) matched++
        }
        return Peak(ratio, bestShift, bestScore, z, contrast, matched)
    }
}
