/*
 * Keeps recording schedules as one JSON object in SharedPreferences, rewritten whole on each put
 * or remove under the object's lock. Reads go through all, which decodes every row, decrypting
 * sealed ones, and drops any that fail. As a result, get, findDuplicate and the overlap queries
 * see only rows that open. The overlap queries let a caller test a new time range against what is
 * already scheduled.
 */
package com.drasaza.app.recording

import android.content.Context
import com.drasaza.app.RecordingStartComparator
import com.drasaza.app.profiles.ProfilePreferenceProjection
import com.drasaza.app.security.DeviceSecretCipherPlugin
import org.json.JSONObject
import java.util.HashMap

/**
 * The programmes scheduled for recording, in SharedPreferences "drasaza_recording_schedules" as
 * `{id: schedule}`. Once the profiles are committed, url and headers are sealed for the owner,
 * as [RecordingTaskStore] does for its rows.
 */
object RecordingScheduleStore {
    private const val PREFS = "drasaza_recording_schedules"
    private const val KEY = "schedules_v1"

    /**
     * Binds a sealed payload to the schedule's id, owner and authorization revision. A row whose
     * stored copy of any of these differs fails to open and is dropped by all.
     */
    private fun aad(s: RecordingSchedule) =
        "drasaza-android-recording-schedule-v1|id=${s.id}|owner=${s.ownerProfileId}|revision=${s.profileAuthorizationRevision}"
            .toByteArray(Charsets.UTF_8)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Missing or unparsable JSON reads as an empty map.
     */
    private fun load(context: Context): JSONObject =
        runCatching { JSONObject(prefs(context).getString(KEY, null) ?: "{}") }.getOrDefault(JSONObject())

    /** Saves [schedule]; throws SecurityException when its owner may no longer start recordings. */
    @Synchronized
    fun put(context: Context, schedule: RecordingSchedule) {
        // Before the profiles are committed, no authorization check runs, and url and headers are
        // stored in clear under execution.
        val committed = ProfilePreferenceProjection.isCommitted(context)
        if (committed && !ProfilePreferenceProjection.jobAuthorizationValid(
                context, schedule.ownerProfileId, schedule.profileAuthorizationRevision, "recordings",
                schedule.connectionResourceId, schedule.resourceAuthorizationRevision, requireStartAllowed = true,
            )
        ) throw SecurityException("Recording profile authorization changed")
        val execution = JSONObject().put("url", schedule.url).put("headers", JSONObject(schedule.headers))
        val json = JSONObject()
            .put("channelName", schedule.channelName)
            .put("startMs", schedule.startMs)
            .put("stopMs", schedule.stopMs)
            .put("title", schedule.title)
            .put("createdAtMs", schedule.createdAtMs)
            .put("ownerProfileId", schedule.ownerProfileId)
            .put("connectionResourceId", schedule.connectionResourceId)
            .put("profileAuthorizationRevision", schedule.profileAuthorizationRevision)
            .put("resourceAuthorizationRevision", schedule.resourceAuthorizationRevision)
        if (committed) {
            // A payload that is already sealed, as fromJson keeps it, is stored unchanged; only a
            // schedule without one is sealed here.
            json.put("sealedExecutionPayload", schedule.sealedExecutionPayload
                ?: DeviceSecretCipherPlugin.sealForNative(execution.toString().toByteArray(Charsets.UTF_8), aad(schedule)))
        } else {
            json.put("execution", execution)
        }
        prefs(context).edit().putString(KEY, load(context).put(schedule.id, json).toString()).apply()
    }

    /** Every schedule whose credentials open, by start time. */
    @Synchronized
    fun all(context: Context): List<RecordingSchedule> {
        val json = load(context)
        return json.keys().asSequence().mapNotNull { id ->
            runCatching { fromJson(id, json.getJSONObject(id)) }.getOrNull()
        }.sortedWith(RecordingStartComparator()).toList()
    }

    /**
     * Decodes every schedule to find one. Returns null when the schedule is absent or cannot be
     * opened.
     */
    fun get(context: Context, id: String): RecordingSchedule? = all(context).firstOrNull { it.id == id }

    @Synchronized
    fun remove(context: Context, id: String) {
        val json = load(context)
        if (json.remove(id) != null) prefs(context).edit().putString(KEY, json.toString()).apply()
    }

    fun findDuplicate(context: Context, url: String, startMs: Long): RecordingSchedule? =
        all(context).firstOrNull { it.url == url && it.startMs == startMs }

    /**
     * Uses strict bounds, so a programme that ends exactly when the range starts does not overlap
     * it.
     */
    private fun overlapping(context: Context, startMs: Long, stopMs: Long) =
        all(context).filter { it.startMs < stopMs && it.stopMs > startMs }

    /** The most schedules that record at one moment between [startMs] and [stopMs]. */
    fun peakOverlap(context: Context, startMs: Long, stopMs: Long): Int {
        // +1 where a schedule starts, -1 where it stops; a stop sorts before a start at the same time.
        val edges = overlapping(context, startMs, stopMs).flatMap {
            // Edges are clipped to the range. For range 0–40 with schedules 10–20, 20–30 and
            // 15–25, the edges 10+1, 15+1, 20−1, 20+1, 25−1, 30−1 give running counts 1, 2, 1, 2,
            // 1, 0, so the peak is 2. With no edges the result is 0.
            listOf(maxOf(it.startMs, startMs) to 1, minOf(it.stopMs, stopMs) to -1)
        }.sortedWith(compareBy({ it.first }, { it.second }))
        var running = 0
        return edges.maxOfOrNull { running += it.second; running } ?: 0
    }

    fun overlappingTitles(context: Context, startMs: Long, stopMs: Long): List<String> =
        overlapping(context, startMs, stopMs).map { it.title }

    private fun fromJson(id: String, json: JSONObject): RecordingSchedule {
        val owner = json.getString("ownerProfileId")
        val revision = json.getLong("profileAuthorizationRevision")
        val sealed = json.optString("sealedExecutionPayload").takeIf { it.isNotEmpty() }
        // The url starts empty because aad needs only id, owner and revision; the real url and
        // headers come from the opened payload. Optional ids read as null when their key is
        // absent, which is how null values are stored, since JSONObject.put with null removes the
        // key.
        val schedule = RecordingSchedule(
            id, json.optString("channelName"), "", HashMap(), json.getLong("startMs"), json.getLong("stopMs"),
            json.optString("title"), json.optLong("createdAtMs"), owner,
            json.optString("connectionResourceId").takeIf { json.has("connectionResourceId") },
            revision,
            json.optLong("resourceAuthorizationRevision").takeIf { json.has("resourceAuthorizationRevision") },
            sealed,
        )
        // A row with neither execution nor an openable sealed payload throws here, and all skips
        // it.
        val execution = if (sealed == null) json.getJSONObject("execution")
        else JSONObject(String(DeviceSecretCipherPlugin.openForNative(sealed, aad(schedule)), Charsets.UTF_8))
        val headers = HashMap<String, String>()
        execution.optJSONObject("headers")?.let { h -> h.keys().forEach { headers[it] = h.getString(it) } }
        return schedule.copy(url = execution.getString("url"), headers = headers)
    }
}
