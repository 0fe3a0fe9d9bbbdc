package com.drasaza.app.util

/** A cue as the aligner sees it: the span it is shown, in milliseconds. */
data class CueSpan(val startMs: Long, val endMs: Long, val text: String)
