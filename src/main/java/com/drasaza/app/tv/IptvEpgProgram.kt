package com.drasaza.app.tv

/**
 * One programme slot on a channel's EPG schedule.
 *
 * [startMs] / [stopMs] are epoch milliseconds. [hasArchive] is the guide
 * entry's catch-up flag — when true and the programme has started, it can be
 * replayed.
 */
data class IptvEpgProgram(
    val title: String,
    val description: String?,
    val startMs: Long,
    val stopMs: Long,
    val hasArchive: Boolean,
)
