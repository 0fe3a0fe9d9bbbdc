package com.drasaza.app.util

/** One timed subtitle line of a downloaded subtitle file, in media milliseconds. */
data class SubtitleCue(val startMs: Long, val endMs: Long, val text: String)
