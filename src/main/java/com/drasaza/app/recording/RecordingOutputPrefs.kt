/*
 * Recording output settings are read from a device-scoped JSON preference string. read fetches
 * that string, and parse turns it into a value with trimmed text fields and padding converted from
 * minutes to milliseconds. Missing or unreadable data yields defaults rather than an error.
 */
package com.drasaza.app.recording

import android.content.Context
import com.drasaza.app.profiles.ProfilePreferenceProjection
import org.json.JSONObject

data class RecordingOutputPrefs(
    val treeUri: String?,
    val directoryPath: String?,
    val folderLabel: String?,
    val startPadMs: Long,
    val endPadMs: Long
) {
    companion object {
        const val KEY = "recording_output_v1"
        private const val MAX_PAD_MINUTES = 15L
        private const val DEFAULT_END_PAD_MINUTES = 2L

        /**
         * Parses the persisted JSON payload. Null, blank or malformed input and missing fields
         * fall back to defaults.
         */
        fun parse(raw: String?): RecordingOutputPrefs {
            val json = try {
                if (raw.isNullOrBlank()) null else JSONObject(raw)
            } catch (_: Exception) {
                null
            }
            // folderLabel is read from the treeDisplayName key, not a folderLabel key.
            return RecordingOutputPrefs(
                treeUri = json.text("treeUri"),
                directoryPath = json.text("directoryPath"),
                folderLabel = json.text("treeDisplayName"),
                startPadMs = json.minutes("startPadMinutes", 0),
                endPadMs = json.minutes("endPadMinutes", DEFAULT_END_PAD_MINUTES)
            )
        }

        fun read(context: Context): RecordingOutputPrefs {
            return parse(ProfilePreferenceProjection.getDeviceString(context, KEY))
        }

        /**
         * A null object, a JSON null and a blank or whitespace-only value all become null; other
         * values come back trimmed.
         */
        private fun JSONObject?.text(key: String): String? =
            this?.takeUnless { it.isNull(key) }?.optString(key)?.trim()?.takeIf { it.isNotEmpty() }

        private fun JSONObject?.minutes(key: String, fallback: Long): Long {
            val raw = if (this != null && has(key) && !isNull(key)) optLong(key, fallback) else fallback
            // Out-of-range values are clamped: for example, 20 becomes 15 minutes (900000 ms) and
            // -3 becomes 0.
            val clamped = raw.coerceIn(0L, MAX_PAD_MINUTES)
            return clamped * 60L * 1000L
        }
    }
}
