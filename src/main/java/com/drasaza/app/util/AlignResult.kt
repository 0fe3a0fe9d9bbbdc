package com.drasaza.app.util

/** What the aligner found: the offset to apply, or why it could not give one. */
sealed class AlignResult {
    /** Cues shown [offsetMs] later (negative: earlier) line up with the speech. */
    data class Synced(val offsetMs: Long, val matchedCues: Int, val peakScore: Double) : AlignResult()

    /** No shift stood out clearly; [matchedCues] cues fell on speech at the best one. */
    data class NoMatch(val matchedCues: Int) : AlignResult()

    /** The cues line up only when stretched by [speedRatio]: the file is for another frame rate. */
    data class Drift(val speedRatio: Double, val offsetMs: Long) : AlignResult()

    /** Too little anchored speech to judge: [analyzedSec] seconds. */
    data class NotEnoughAudio(val analyzedSec: Int) : AlignResult()
}
