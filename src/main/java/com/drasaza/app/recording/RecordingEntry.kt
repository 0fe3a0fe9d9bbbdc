/*
 * Value record of one recording task: source URL and headers, output file and URI, status, byte
 * count, timing and error.
 */
package com.drasaza.app.recording

import java.util.HashMap

/**
 * The trailing fields have defaults, so callers may omit them.
 */
data class RecordingEntry(
    val taskId: String,
    val url: String,
    val headers: HashMap<String, String>,
    val fileName: String,
    val channelName: String,
    val uri: String?,
    val status: String,
    val bytes: Long,
    val startedAtMs: Long,
    val endAtMs: Long,
    val errorMessage: String?,
    val updatedAt: Long,
    val published: Boolean = true,
    val ownerProfileId: String = "legacy-admin-v1",
    val connectionResourceId: String? = null,
    val profileAuthorizationRevision: Long = 1L,
    val resourceAuthorizationRevision: Long? = null,
    val sealedExecutionPayload: String? = null
)
