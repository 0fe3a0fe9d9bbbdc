package com.drasaza.app.tv

import com.drasaza.app.util.AlignResult
import com.drasaza.app.util.CueSpan
import com.drasaza.app.util.FeatureSegment
import com.drasaza.app.util.SubtitleAligner

/**
 * Aligner call for the verification run: an escalated run uses the aligner's
 * default parameters, otherwise a fixed tuning is passed.
 */
internal fun alignForVerify(
    escalated: Boolean,
    segments: List<FeatureSegment>,
    centered: List<CueSpan>
): AlignResult = if (escalated) {
    SubtitleAligner.align(segments, centered)
} else {
    SubtitleAligner.align(segments, centered, 10000.0, 25000.0, 300, 8, 8.0, 2.5, doubleArrayOf(1.0))
}

/** Aligner call for a manual or ladder run: the cues are as the file has them, so the shift may be large. */
internal fun alignToSpeech(segments: List<FeatureSegment>, cues: List<CueSpan>): AlignResult =
    SubtitleAligner.alignTiered(segments, cues)
