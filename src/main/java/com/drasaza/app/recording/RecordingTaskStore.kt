/*
 * Persists recording tasks as one JSON object of per-task records keyed by task id in a private
 * shared-preferences file, and reconciles those records with what is actually on storage. Every
 * read and write goes through toJson and fromJson while holding a lock shared with
 * NativeProfileMigrationGate, so task edits are serialized with any code holding that lock. Once
 * the profile projection is committed, each task's URL and headers are sealed through
 * DeviceSecretCipherPlugin and bound to the task id, owner and revision; before that they are
 * stored in plaintext. reconcileDeadEntries walks a snapshot from all() and settles orphaned,
 * unpublished and stale rows through put, remove and the destination helpers for file, document,
 * MediaStore and SMB URIs.
 */
package com.drasaza.app.recording

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

import com.drasaza.app.ReceiverRegistrar
import com.drasaza.app.profiles.NativeProfileMigrationGate
import com.drasaza.app.profiles.ProfilePreferenceProjection
import com.drasaza.app.security.DeviceSecretCipherPlugin

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

import org.json.JSONObject

object RecordingTaskStore {
  private const val PREFS = "drasaza_recording_service"
  private const val KEY = "tasks_v1"
  /**
   * 86,400,000 ms: failed rows and rows without a checkable destination are kept for a day after
   * their last update, then removed.
   */
  private const val TERMINAL_TTL_MS = 24L * 60L * 60L * 1000L
  /**
   * A "recording" row must be untouched for at least this long and missing from
   * RecordingRegistry.live before it is treated as interrupted.
   */
  private const val DEAD_MIN_AGE_MS = 15L * 1000L
  /**
   * Existence probes of published done rows run at most once per 5 minutes unless the caller
   * forces them.
   */
  private const val EXISTENCE_SWEEP_INTERVAL_MS = 5L * 60L * 1000L

  /**
   * Held only in memory and starting at 0, so the first reconcile in a process always sweeps; it
   * is read and written outside the lock.
   */
  @Volatile
  private var lastExistenceSweepMs = 0L
  /**
   * Shared with the profile migration gate, so store reads and writes wait while that gate's
   * holder keeps the monitor, and the reverse.
   */
  private val lock = NativeProfileMigrationGate.lock

  /**
   * Opening must rebuild this exact string from the stored id, owner and revision, so changing any
   * of them requires resealing, as migrateLegacyAuthority does.
   */
  private fun executionAad(taskId: String, ownerProfileId: String, revision: Long): String {
    return "drasaza-android-recording-v1|id=$taskId|owner=$ownerProfileId|revision=$revision"
  }

  /**
   * Only url and headers are sealed; every other field stays readable in the stored record.
   */
  private fun sealExecutionPayload(entry: RecordingEntry): String {
    val payload = JSONObject().apply {
      put("url", entry.url)
      put("headers", JSONObject(entry.headers))
    }.toString().toByteArray(Charsets.UTF_8)
    return DeviceSecretCipherPlugin.sealForNative(
      payload,
      executionAad(entry.taskId, entry.ownerProfileId, entry.profileAuthorizationRevision).toByteArray(Charsets.UTF_8),
    )
  }

  private fun toJson(entry: RecordingEntry): JSONObject = JSONObject().apply {
    // Writes either the sealed blob or the plaintext url and headers, never both.
    entry.sealedExecutionPayload?.let { put("sealedExecutionPayload", it) } ?: run {
      put("url", entry.url)
      put("headers", JSONObject(entry.headers))
    }
    put("fileName", entry.fileName)
    put("channelName", entry.channelName)
    // Null optional fields are left out rather than written as JSON null, and optNullable reads an
    // absent key back as null.
    entry.uri?.let { put("uri", it) }
    put("status", entry.status)
    put("bytes", entry.bytes)
    put("startedAtMs", entry.startedAtMs)
    put("endAtMs", entry.endAtMs)
    entry.errorMessage?.let { put("errorMessage", it) }
    put("updatedAt", entry.updatedAt)
    put("published", entry.published)
    put("ownerProfileId", entry.ownerProfileId)
    entry.connectionResourceId?.let { put("connectionResourceId", it) }
    put("profileAuthorizationRevision", entry.profileAuthorizationRevision)
    entry.resourceAuthorizationRevision?.let { put("resourceAuthorizationRevision", it) }
  }

  /**
   * apply persists asynchronously and reports no failure; routine updates use it.
   */
  private fun save(context: Context, json: JSONObject) {
    context.prefs().edit().putString(KEY, json.toString()).apply()
  }

  /**
   * commit writes synchronously, and a false result throws so a migration is never treated as
   * finished when it was not stored.
   */
  private fun saveDurably(context: Context, json: JSONObject) {
    if (!context.prefs().edit().putString(KEY, json.toString()).commit()) {
      throw IllegalStateException("Could not commit migrated recording tasks")
    }
  }

  /**
   * A stored "{}" is not blank, so this returns true even when there are zero tasks.
   */
  fun hasStoredState(context: Context): Boolean =
    !context.prefs().getString(KEY, null).isNullOrBlank()

  private fun fromJson(taskId: String, json: JSONObject): RecordingEntry {
    // Rows written before ownership existed default to legacy-admin-v1 at revision 1, and these
    // defaults also feed the AAD below, so a legacy sealed row opens only if it was sealed with
    // the same values.
    val ownerProfileId = json.optString("ownerProfileId", "legacy-admin-v1")
    val revision = json.optLong("profileAuthorizationRevision", 1L)
    val sealed = json.optNullable("sealedExecutionPayload")
    // Without a seal the row itself is the payload, so plaintext rows supply url and headers
    // directly; errors from opening or parsing propagate to the caller.
    val payload = if (sealed != null) JSONObject(
      String(
        DeviceSecretCipherPlugin.openForNative(
          sealed,
          executionAad(taskId, ownerProfileId, revision).toByteArray(Charsets.UTF_8),
        ),
        Charsets.UTF_8,
      )
    ) else json
    val headers = HashMap<String, String>()
    // A missing headers object gives an empty map, and non-string values are converted to text by
    // optString.
    payload.optJSONObject("headers")?.let { h ->
      val keys = h.keys()
      while (keys.hasNext()) {
        val k = keys.next()
        headers[k] = h.optString(k, "")
      }
    }
    // A missing status defaults to "failed" and a missing published flag to true, so a truncated
    // row is neither handled as a live recording nor republished.
    return RecordingEntry(
      taskId = taskId,
      url = payload.optString("url", ""),
      headers = headers,
      fileName = json.optString("fileName", "recording.ts"),
      channelName = json.optString("channelName", ""),
      uri = json.optNullable("uri"),
      status = json.optString("status", "failed"),
      bytes = json.optLong("bytes", 0L),
      startedAtMs = json.optLong("startedAtMs", 0L),
      endAtMs = json.optLong("endAtMs", 0L),
      errorMessage = json.optNullable("errorMessage"),
      updatedAt = json.optLong("updatedAt", 0L),
      published = json.optBoolean("published", true),
      ownerProfileId = ownerProfileId,
      connectionResourceId = json.optNullable("connectionResourceId"),
      profileAuthorizationRevision = revision,
      resourceAuthorizationRevision = if (json.has("resourceAuthorizationRevision")) {
        // has() is checked first so that an absent revision stays null instead of becoming
        // optLong's 0.
        json.optLong("resourceAuthorizationRevision")
      } else {
        null
      },
      sealedExecutionPayload = sealed,
    )
  }

  /**
   * Fallback for rows whose payload cannot be opened or parsed: url and headers are blanked and
   * status is coerced, so a "recording" row comes back as failed with a fixed message, while the
   * original seal is kept unchanged.
   */
  private fun fromJsonWithoutExecution(taskId: String, json: JSONObject): RecordingEntry = RecordingEntry(
    taskId = taskId,
    url = "",
    headers = HashMap(),
    fileName = json.optString("fileName", "recording.ts"),
    channelName = json.optString("channelName", ""),
    uri = json.optNullable("uri"),
    status = if (json.optString("status") == "done") "done" else "failed",
    bytes = json.optLong("bytes", 0L),
    startedAtMs = json.optLong("startedAtMs", 0L),
    endAtMs = json.optLong("endAtMs", 0L),
    errorMessage = "saved recording credentials are unavailable",
    updatedAt = json.optLong("updatedAt", 0L),
    published = json.optBoolean("published", true),
    ownerProfileId = json.optString("ownerProfileId", "legacy-admin-v1"),
    connectionResourceId = json.optNullable("connectionResourceId"),
    profileAuthorizationRevision = json.optLong("profileAuthorizationRevision", 1L),
    resourceAuthorizationRevision = if (json.has("resourceAuthorizationRevision")) {
      json.optLong("resourceAuthorizationRevision")
    } else {
      null
    },
    sealedExecutionPayload = json.optNullable("sealedExecutionPayload"),
  )

  /** Reassigns every stored task to [ownerProfileId] at [revision] and reseals its execution payload. */
  fun migrateLegacyAuthority(context: Context, ownerProfileId: String, revision: Long) {
    // The strict load throws on a corrupt store instead of replacing it with an empty one, and
    // every row is decoded before anything is written, so one unreadable row aborts the migration
    // and leaves the stored data as it was.
    synchronized(lock) {
      val json = loadJsonStrict(context)
      val entries = json.keys().asSequence().map { taskId ->
        taskId to fromJson(taskId, json.getJSONObject(taskId))
      }.toList()
      val migrated = JSONObject()
      for ((taskId, entry) in entries) {
        // The new owner and revision become part of the AAD, so the payload is resealed from the
        // decoded url and headers.
        val adminEntry = entry.copy(
          ownerProfileId = ownerProfileId,
          profileAuthorizationRevision = revision,
          sealedExecutionPayload = null,
        )
        migrated.put(taskId, toJson(adminEntry.copy(sealedExecutionPayload = sealExecutionPayload(adminEntry))))
      }
      // The new object replaces the whole store, so only rows present in the loaded snapshot
      // survive.
      saveDurably(context, migrated)
    }
  }

  /**
   * Lenient load: a missing or unparsable value reads as an empty store, which the next save then
   * overwrites.
   */
  private fun loadJson(context: Context): JSONObject = try {
    JSONObject(context.prefs().getString(KEY, null) ?: "{}")
  } catch (_: Exception) {
    JSONObject()
  }

  private fun loadJsonStrict(context: Context): JSONObject =
    JSONObject(context.prefs().getString(KEY, null) ?: "{}")

  fun put(context: Context, entry: RecordingEntry) {
    synchronized(lock) {
      // Until the profile projection is committed, no authorization check runs and execution
      // payloads are stored unsealed.
      val committed = ProfilePreferenceProjection.isCommitted(context)
      // requireStartAllowed is true for every write, including status updates from reconcile, so a
      // revoked authorization makes those writes throw as well.
      if (committed && !ProfilePreferenceProjection.jobAuthorizationValid(
          context, entry.ownerProfileId, entry.profileAuthorizationRevision, "recordings",
          entry.connectionResourceId, entry.resourceAuthorizationRevision, requireStartAllowed = true,
        )
      ) throw SecurityException("Recording profile authorization changed")
      val json = loadJson(context)
      val storedEntry = if (!committed) entry.copy(sealedExecutionPayload = null) else {
        // An entry that already carries a seal, such as one read back by fromJson, keeps it;
        // otherwise the current url and headers are sealed now.
        entry.sealedExecutionPayload?.let { entry } ?: entry.copy(sealedExecutionPayload = sealExecutionPayload(entry))
      }
      // Replaces any existing record with the same id.
      json.put(entry.taskId, toJson(storedEntry))
      save(context, json)
    }
  }

  /**
   * Decodes every stored row to return one, so its cost grows with the size of the store.
   */
  fun get(context: Context, taskId: String): RecordingEntry? = all(context)[taskId]

  fun all(context: Context): Map<String, RecordingEntry> {
    return synchronized(lock) {
      val json = loadJson(context)
      buildMap {
        json.keys().forEach { taskId ->
          val value = json.optJSONObject(taskId) ?: return@forEach
          put(
            taskId,
            try {
              fromJson(taskId, value)
            } catch (_: Exception) {
              fromJsonWithoutExecution(taskId, value)
            },
          )
        }
      }
    }
  }

  fun remove(context: Context, taskId: String) {
    synchronized(lock) {
      val json = loadJson(context)
      // An unknown id causes no write.
      if (!json.has(taskId)) return
      json.remove(taskId)
      save(context, json)
    }
  }

  /**
   * Finalizes, fails or expires stored tasks whose recordings are no longer live.
   * Existence probes of saved rows run at most once per sweep interval unless
   * [freshExistence] is set.
   */
  fun reconcileDeadEntries(context: Context, freshExistence: Boolean = false) {
    val now = System.currentTimeMillis()
    // Example: with the last sweep at 0 and now at 10 minutes, 600,000 > 300,000, so this call
    // sweeps and restarts the interval.
    val sweepExistence = freshExistence || now - lastExistenceSweepMs > EXISTENCE_SWEEP_INTERVAL_MS
    if (sweepExistence) lastExistenceSweepMs = now
    // The snapshot is taken once, and each put and remove below takes the lock separately, so rows
    // written after the snapshot are not visited in this pass.
    val livenessSnapshot = all(context)
    for ((taskId, entry) in livenessSnapshot) {
      if (entry.status == "recording") {
        // A task still in the live registry belongs to a running recording in this process and is
        // left untouched.
        val owned = RecordingRegistry.live.containsKey(taskId)
        // Example: updatedAt 20 s ago with no live owner gives 20,000 ≥ 15,000, so the row is
        // settled now; at 10 s it waits for a later call.
        if (!owned && now - entry.updatedAt >= DEAD_MIN_AGE_MS) {
          val destination = entry.uri?.let(Uri::parse)
          // SMB destinations are not measured here; the task is finalized as it is.
          if (SmbRecordingOutput.isShare(destination)) {
            put(context, entry.copy(
              status = "done",
              errorMessage = "finalized after interruption",
              updatedAt = now,
            ))
            continue
          }
          // Any bytes at the destination mean the recording is kept as finished.
          val size = destination?.let { fileSize(context, it) } ?: -1L
          // A zero-byte or unreadable destination, where fileSize returns -1, falls through to the
          // existence checks.
          if (destination != null && size > 0) {
            // The measured size replaces the stored byte count, and a false result from publishRow
            // leaves the row unpublished so the done branch retries it later.
            put(context, entry.copy(
              status = "done",
              bytes = size,
              errorMessage = "finalized after interruption",
              updatedAt = now,
              published = publishRow(context, destination),
            ))
            continue
          }
          // A document whose existence cannot be determined keeps the row.
          if (destination != null &&
            RecordingDestination.isDocument(context, destination) &&
            destinationExists(context, destination) == null
          ) continue
          // A local file whose existence cannot be determined keeps the row.
          if (destination?.scheme == "file" && destinationExists(context, destination) == null) continue
          // Nothing usable was written: drop the destination and fail the task.
          destination?.let { deleteDestination(context, it) }
          // This failure is reached by rows with no URI, by documents or files known to be missing
          // or empty, and by MediaStore rows with no readable size.
          put(context, entry.copy(
            status = "failed",
            errorMessage = "interrupted before any data was saved",
            updatedAt = now,
          ))
        }
        // Recording rows that are live or too recent skip the expiry check entirely.
        continue
      }
      if (entry.status == "done") {
        if (!entry.published) {
          // Retry publishing; forget the row only when its destination is gone.
          val destination = entry.uri?.let(Uri::parse)
          if (destination != null && publishRow(context, destination)) {
            put(context, entry.copy(published = true))
          } else if (destination != null && destinationExists(context, destination) == false) {
            remove(context, taskId)
          }
          continue
        }
        val uri = entry.uri?.let(Uri::parse)
        // Published done rows with a local URI never reach the TTL and are removed only when a
        // probe finds them missing; SMB or URI-less done rows fall through to expiry.
        if (uri != null && !SmbRecordingOutput.isShare(uri)) {
          // Local destinations are probed for existence only on a sweep.
          if (sweepExistence && LiveRecordingService.isSupported(context) &&
            destinationExists(context, uri) == false
          ) remove(context, taskId)
          continue
        }
      }
      // Other terminal tasks and saved rows without a checkable destination expire.
      if (now - entry.updatedAt > TERMINAL_TTL_MS) remove(context, taskId)
    }
  }

  /** Returns whether the destination still exists, or `null` when that cannot be determined. */
  fun destinationExists(context: Context, uri: Uri): Boolean? {
    // SMB shares are not probed.
    if (SmbRecordingOutput.isShare(uri)) return null
    // Any exception, including one from a null path, is reported as unknown rather than missing.
    return try {
      when {
        uri.scheme == "file" -> {
          val path = File(uri.path!!)
          when {
            path.exists() -> true
            // A missing file counts as gone only when its volume is mounted; on an unmounted
            // volume the answer is unknown.
            Environment.getExternalStorageState(path) == Environment.MEDIA_MOUNTED -> false
            else -> null
          }
        }
        // A null cursor leaves the answer unknown, while an empty cursor means the document is
        // gone.
        RecordingDestination.isDocument(context, uri) -> context.contentResolver.query(
          uri, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null,
        )?.use { it.count > 0 }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
          // On Android R and later the query goes through ReceiverRegistrar with a match-pending
          // argument bundle, and on Q setIncludePending marks the URI instead; pending rows count
          // because a row stays pending until publishRow clears IS_PENDING.
          val rows = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ReceiverRegistrar.query(context.contentResolver, uri, arrayOf(MediaStore.MediaColumns._ID), Bundle().apply {
              // Include pending rows in the lookup.
              putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE)
            })
          } else {
            context.contentResolver.query(
              MediaStore.setIncludePending(uri), arrayOf(MediaStore.MediaColumns._ID), null, null, null,
            )
          }
          rows?.use { it.count > 0 }
        }
        else -> null
      }
    } catch (_: Exception) {
      null
    }
  }

  /** Deletes a recording destination; returns false when the deletion failed. */
  fun deleteDestination(context: Context, uri: Uri): Boolean {
    // SMB destinations are not deleted from here.
    return when {
      // Reported as deleted without any action.
      SmbRecordingOutput.isShare(uri) -> true
      uri.scheme == "file" -> runCatching {
        val path = File(uri.path!!)
        // A file that is already absent counts as deleted.
        !path.exists() || path.delete()
      }.getOrDefault(false)
      // A document that is already gone, signalled by FileNotFoundException, counts as deleted;
      // any other failure returns false.
      RecordingDestination.isDocument(context, uri) -> try {
        DocumentsContract.deleteDocument(context.contentResolver, uri)
        true
      } catch (_: FileNotFoundException) {
        true
      } catch (_: Exception) {
        false
      }
      else -> runCatching {
        // The number of deleted rows is not checked, so zero rows still returns true; only an
        // exception gives false.
        context.contentResolver.delete(uri, null, null)
        true
      }.getOrDefault(false)
    }
  }

  /** Returns the destination's size in bytes, or -1 when it cannot be read. */
  fun fileSize(context: Context, uri: Uri): Long {
    // SMB destinations are not measured.
    if (SmbRecordingOutput.isShare(uri)) return -1L
    if (uri.scheme == "file") return try {
      // Example: a 4,096-byte file returns 4096, and a missing one returns -1.
      File(uri.path!!).takeIf(File::exists)?.length() ?: -1L
    } catch (_: Exception) {
      -1L
    }
    return try {
      // Content URIs are measured through the descriptor's channel, and a null descriptor gives
      // -1.
      context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
        FileInputStream(descriptor.fileDescriptor).use { it.channel.size() }
      } ?: -1L
    } catch (_: Exception) {
      -1L
    }
  }

  /** Makes a finished destination visible to media apps; returns whether it counts as published. */
  fun publishRow(context: Context, uri: Uri): Boolean {
    // SMB and document destinations count as published without any change.
    if (SmbRecordingOutput.isShare(uri)) return true
    if (RecordingDestination.isDocument(context, uri)) {
      return true
    }
    if (uri.scheme == "file") {
      try {
        MediaScannerConnection.scanFile(context, arrayOf(uri.path!!), null, null)
      } catch (_: Throwable) {
        // Scanning failures are ignored.
      }
      // Scanning runs asynchronously and its failures are swallowed, so file URIs always report
      // published.
      return true
    }
    // Below Android Q no pending flag is cleared and the row stays unpublished, so each reconcile
    // retries it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
    val published = ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }
    // Clearing IS_PENDING makes the row visible; the result is true only when at least one row was
    // updated, and an exception counts as zero.
    return runCatching { context.contentResolver.update(uri, published, null, null) }
      .getOrDefault(0) > 0
  }

  /**
   * Resolves through the application context, so callers may pass any Context and still reach the
   * same preferences file.
   */
  private fun Context.prefs(): SharedPreferences =
    applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** Distinguishes an absent optional field from its formatting sentinels. */
  private fun JSONObject.optNullable(name: String): String? =
    optString(name, "").takeIf { it.isNotEmpty() && it != "null" }
}
