package com.drasaza.app.recording

import java.util.HashMap

/** A programme to record later: [channelName]'s stream from [startMs] to [stopMs]. */
data class RecordingSchedule(
    val id: String,
    val channelName: String,
    val url: String,
    val headers: HashMap<String, String>,
    val startMs: Long,
    val stopMs: Long,
    val title: String,
    val createdAtMs: Long,
    val ownerProfileId: String,
    val connectionResourceId: String?,
    val profileAuthorizationRevision: Long,
    val resourceAuthorizationRevision: Long?,
    val sealedExecutionPayload: String?,
)
