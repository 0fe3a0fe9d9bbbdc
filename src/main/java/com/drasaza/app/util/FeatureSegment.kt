package com.drasaza.app.util

/**
 * A stretch of speech heard in the audio: [anchorMs] is the media position where it starts
 * (Long.MIN_VALUE when the tap could not tie it to a position), [durationMs] its length.
 */
data class FeatureSegment(val anchorMs: Long, val durationMs: Long)
