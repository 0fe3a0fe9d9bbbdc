/*
 * Reports playback progress from the TV player to the Flutter side over a method channel, and
 * stages each report as a recovery checkpoint in the app's files directory. All player and session
 * state is read from `Host` on every call. `sendProgress` sends IPTV items to `sendIptvProgress`.
 * For other items it applies gating checks, writes the new position back into the payload item and
 * builds a map. Both paths end in `deliverProgress`, which numbers the checkpoint, stages it,
 * throttles logging and sends it. A reply of `true` acknowledges the checkpoint with that same
 * sequence number.
 */
package com.drasaza.app.tv

import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.drasaza.app.MainActivity
import com.drasaza.app.diagnostics.DiagnosticFileLog
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

/**
 * The activity is used only for its `filesDir` when staging or acknowledging recovery checkpoints.
 */
class TvProgressReporter(private val activity: AppCompatActivity, private val host: Host) {

    /**
     * The reporter copies nothing from the host, so every report reflects the host's values at the
     * moment of the call.
     */
    interface Host {
        val sourcePersistenceSessionId: Int
        val payload: PlaybackPayload?
        val maxStableDurationMs: Long
        val currentIndex: Int
        val currentStremioSourceIndex: Int
        val player: ExoPlayer?
        val manualSourceRestoreInProgress: Boolean
        val manualSourceSwitchSnapshot: ManualSourceSwitchSnapshot?
        val startupFailoverCursor: StartupFailoverCursor?
        val playlistVisible: Boolean
        val playlistAdapter: PlaylistOverlayAdapter?
        val iptvChannels: List<IptvChannelEntry>
        val currentIptvIndex: Int
        val playbackSpeedIndex: Int
        val playbackSpeeds: Array<Float>
        val resizeModeIndex: Int
        val resizeModeLabels: Array<String>
        val isIptvMode: Boolean
        val finalProgressSnapshot: Boolean
        val recoveryProfileId: String?
        val recoveryDataGeneration: Int
        val recoveryStartedAtMs: Long
        val recoveryTitle: String?
        val recoverySeriesTitle: String?
        val recoveryImdbId: String?
        val isStremioTvMode: Boolean
        val startupSourcesExhausted: Boolean

        fun recordPlaybackLifecycle(event: String, detail: String = "")

        /**
         * Returns a position to report in place of the live one, or null to report the live
         * position unchanged.
         */
        fun heldResumePositionMs(positionMs: Long): Long?
    }

    /**
     * Measured in `elapsedRealtime` milliseconds; 0 means no report has been accepted yet.
     */
    private var lastProgressAckAt = 0L
    private var lastProgressLogAt = 0L
    /**
     * Null until the first delivery, so the first comparison in `shouldLog` always counts as a
     * change.
     */
    private var lastProgressBridgeAvailable: Boolean? = null
    /**
     * Counts only sends attempted while the channel existed; `progressAckCount` counts only
     * replies of `true`.
     */
    var progressSentCount = 0
    var progressAckCount = 0
    /**
     * Incremented for every delivery, IPTV included, even though IPTV payloads are never staged.
     */
    private var recoverySequence = 0L
    /**
     * Keys are `series:season:episode` when both are known, otherwise `index:N`; a key is added
     * the first time its item crosses the completion threshold.
     */
    val locallyCompletedItemKeys = mutableSetOf<String>()
    /**
     * Holds keys of items reported with `completed = true`, so later reports for them keep
     * `completionReached` set.
     */
    val recoveryCompletedItemKeys = mutableSetOf<String>()

    fun sendPlaybackActivityState(active: Boolean) {
        try {
            MainActivity.androidTvPlayerChannel?.invokeMethod(
                "torrentPlaybackActivityState",
                mapOf(
                    "sourcePersistenceSessionId" to host.sourcePersistenceSessionId,
                    "active" to active
                )
            )
            // This call sits inside the same try, so a failure sending the maintenance state is
            // also caught and logged.
            if (active) sendPlaybackMaintenanceState()
        } catch (error: RuntimeException) {
            DiagnosticFileLog.recordError(
                "android_tv_player",
                "activity_state_delivery_failed",
                error
            )
        }
    }

    /**
     * Has no catch of its own; a channel exception reaches the caller. `ready` is true only when
     * the player is playing and in `STATE_READY`.
     */
    fun sendPlaybackMaintenanceState() {
        MainActivity.androidTvPlayerChannel?.invokeMethod(
            "torrentPlaybackMaintenanceState",
            mapOf(
                "sourcePersistenceSessionId" to host.sourcePersistenceSessionId,
                "ready" to (host.player?.isPlaying == true && host.player?.playbackState == Player.STATE_READY)
            )
        )
    }

    fun sendProgress(completed: Boolean) {
        if (host.isIptvMode) {
            sendIptvProgress(completed)
            return
        }
        // No progress is reported once every Stremio TV startup source has been exhausted.
        if (host.isStremioTvMode && host.startupSourcesExhausted) {
            return
        }
        // A null cursor passes this check; only a cursor that exists but is uncommitted blocks
        // progress.
        if (host.startupFailoverCursor?.committed == false) {
            // Wait until the selected startup source has been committed.
            return
        }
        if (host.manualSourceSwitchSnapshot != null ||
            host.manualSourceRestoreInProgress
        ) {
            // Progress is deferred while a manual source switch or restore is in progress.
            return
        }
        val payloadValue = host.payload ?: return
        val item = payloadValue.items.getOrNull(host.currentIndex) ?: return
        // Taking the larger value keeps the stable duration when the player has none (null becomes
        // 0) or reports an unknown, negative duration.
        val durationMs = max(host.player?.duration ?: 0L, host.maxStableDurationMs)
        // A completed report pins the position to the full duration.
        val currentPosition = if (completed) durationMs else host.player?.currentPosition ?: 0L
        val reportedPositionMs = if (completed) {
            currentPosition
        } else {
            // The held position changes only what is reported; the completion checks below still
            // use the live position.
            host.heldResumePositionMs(currentPosition) ?: currentPosition
        }
        val thresholdPercent = if (payloadValue.contentType == "series") payloadValue.episodeCompletionThreshold else payloadValue.movieCompletionThreshold
        val itemKey = if (payloadValue.contentType == "series" && item.season != null && item.episode != null) "series:${item.season}:${item.episode}" else "index:${host.currentIndex}"
        val shouldTrackLocalCompletion = payloadValue.localCompletionTracking
        // Example: duration 3,000,000 ms, position 2,460,000 ms gives 82%, which is at or above a
        // threshold of 80, so this is true when tracking is on.
        val serverReachedCompletionThreshold = shouldTrackLocalCompletion && durationMs > 0L && currentPosition > 0L && (currentPosition.toDouble() * 100.0 / durationMs.toDouble()) >= thresholdPercent
        // `add` returns true only when the key is new, so `localCompleted` is true on exactly one
        // report per item key.
        val itemJustCompleted = serverReachedCompletionThreshold && locallyCompletedItemKeys.add(itemKey)
        val itemAlreadyCompleted = locallyCompletedItemKeys.contains(itemKey)
        if (completed) recoveryCompletedItemKeys.add(itemKey)
        val completionReachedAtScrobbleBoundary = itemKey in recoveryCompletedItemKeys

        // Replaces the list entry so the playlist overlay shows the new position and duration.
        payloadValue.items[host.currentIndex] = item.copy(positionMs = reportedPositionMs, durationMs = durationMs)
        if (host.playlistVisible) {
            host.playlistAdapter?.updateCurrentProgress()
        }
        // `toInt` keeps the low 32 bits of each Long, and `coerceAtLeast(0)` then clamps any
        // negative result to 0.
        val payload = hashMapOf<String, Any?>(
            "contentType" to payloadValue.contentType,
            "itemIndex" to host.currentIndex,
            "resumeId" to item.resumeId,
            "sourceIndex" to host.currentStremioSourceIndex,
            "positionMs" to reportedPositionMs.toInt().coerceAtLeast(0),
            "durationMs" to durationMs.toInt().coerceAtLeast(0),
            "season" to item.season,
            "episode" to item.episode,
            "speed" to host.playbackSpeeds[host.playbackSpeedIndex].toDouble(),
            "aspect" to host.resizeModeLabels[host.resizeModeIndex].lowercase(Locale.ROOT),
            "completed" to completed,
            "completionReached" to completionReachedAtScrobbleBoundary,
            "localCompleted" to itemJustCompleted,
            "localCompletionEligible" to serverReachedCompletionThreshold,
            "localCompletionReached" to itemAlreadyCompleted,
            "localCompletionTracking" to payloadValue.localCompletionTracking,
            "completionThreshold" to thresholdPercent,
            "url" to item.url,
            "isPlaying" to (host.player?.isPlaying ?: false),
            "isBuffering" to (host.player?.playbackState == Player.STATE_BUFFERING)
        )
        deliverProgress(payload)
    }

    private fun sendIptvProgress(completed: Boolean) {
        val channels = host.iptvChannels
        val item = channels.getOrNull(host.currentIptvIndex) ?: return
        // Live channels have no resumable position, so nothing is reported for them.
        if (item.isLive) {
            return
        }
        val durationMs = host.player?.duration ?: 0L
        // This also skips unknown durations, which the player reports as negative values.
        if (durationMs <= 0) {
            return
        }
        val positionMs = if (completed) durationMs else host.player?.currentPosition ?: 0L
        if (positionMs <= 0) {
            return
        }
        val payload = hashMapOf<String, Any?>(
            "mode" to "iptv",
            "itemIndex" to host.currentIptvIndex,
            "url" to item.url,
            "title" to item.name,
            "positionMs" to positionMs.toInt().coerceAtLeast(0),
            "durationMs" to durationMs.toInt().coerceAtLeast(0),
            "speed" to host.playbackSpeeds[host.playbackSpeedIndex].toDouble(),
            "aspect" to host.resizeModeLabels[host.resizeModeIndex].lowercase(Locale.ROOT),
            "completed" to completed,
            "isPlaying" to (host.player?.isPlaying ?: false)
        )
        deliverProgress(payload)
    }

    private fun deliverProgress(payload: HashMap<String, Any?>) {
        // Added here so that both the IPTV and the regular payloads carry the session id.
        payload["sourcePersistenceSessionId"] = host.sourcePersistenceSessionId
        // Captured in a local so the asynchronous ack acknowledges this checkpoint even if later
        // reports have run in the meantime.
        val sequence = recoverySequence + 1L
        recoverySequence = sequence
        // Staged before sending, so the checkpoint exists even when the channel is missing or the
        // send fails.
        stageRecoveryCheckpoint(
            payload = payload,
            sequence = sequence,
            synchronous = host.finalProgressSnapshot
        )
        val channel = MainActivity.androidTvPlayerChannel
        val now = SystemClock.elapsedRealtime()
        // Routine checkpoints are logged at most once a minute unless something notable changed.
        val shouldLog = host.finalProgressSnapshot ||
            payload["completed"] == true ||
            lastProgressLogAt == 0L ||
            now - lastProgressLogAt >= 60_000L ||
            lastProgressBridgeAvailable != (channel != null)
        if (shouldLog) {
            lastProgressLogAt = now
            // An age of -1 in the log means no report has been accepted yet.
            val ackAge = if (lastProgressAckAt == 0L) -1L else now - lastProgressAckAt
            host.recordPlaybackLifecycle(
                "progress_checkpoint",
                "bridgeAvailable=${channel != null} positionMs=${payload["positionMs"]} " +
                    "durationMs=${payload["durationMs"]} completed=${payload["completed"]} " +
                    "lastAckAgeMs=$ackAge"
            )
        }
        // Updated after `shouldLog` is computed, so a change in bridge availability is logged
        // once, on the report where it first shows.
        lastProgressBridgeAvailable = channel != null
        if (channel == null) return
        progressSentCount += 1
        try {
            channel.invokeMethod(
                "torrentPlaybackProgress",
                payload,
                object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        // Only a reply of exactly `true` counts; any other value leaves the
                        // checkpoint unacknowledged.
                        val accepted = result == true
                        if (accepted) {
                            progressAckCount += 1
                            lastProgressAckAt = SystemClock.elapsedRealtime()
                            acknowledgeRecoveryCheckpoint(sequence)
                        }
                        if (shouldLog) {
                            host.recordPlaybackLifecycle("progress_ack", "accepted=$accepted")
                        }
                    }

                    override fun error(
                        errorCode: String,
                        errorMessage: String?,
                        errorDetails: Any?
                    ) {
                        // Errors and a missing handler are only logged; the checkpoint stays
                        // staged and unacknowledged.
                        if (shouldLog) host.recordPlaybackLifecycle("progress_ack_error")
                    }

                    override fun notImplemented() {
                        if (shouldLog) host.recordPlaybackLifecycle("progress_handler_missing")
                    }
                }
            )
        } catch (error: RuntimeException) {
            if (shouldLog) {
                DiagnosticFileLog.recordError("android_tv_player", "progress_delivery_failed", error)
            }
        }
    }

    /**
     * A checkpoint needs a profile id, a positive data generation and session id, and a positive
     * position and duration; otherwise nothing is staged.
     */
    private fun stageRecoveryCheckpoint(
        payload: Map<String, Any?>,
        sequence: Long,
        synchronous: Boolean
    ) {
        // IPTV progress is not staged for recovery.
        if (host.isIptvMode || payload["mode"] == "iptv") return
        val profileId = host.recoveryProfileId ?: return
        if (
            host.recoveryDataGeneration <= 0 ||
            host.sourcePersistenceSessionId <= 0
        ) {
            return
        }
        val position = (payload["positionMs"] as? Number)?.toLong() ?: 0L
        val duration = (payload["durationMs"] as? Number)?.toLong() ?: 0L
        if (position <= 0L || duration <= 0L) return
        // Missing payload values fall back to defaults: `contentType` "single", speed 1.0, aspect
        // "contain", threshold 80 and item index 0.
        val snapshot = JSONObject()
            .put("version", 1)
            .put("sessionId", host.sourcePersistenceSessionId)
            .put("sequence", sequence)
            .put("profileId", profileId)
            .put("dataGeneration", host.recoveryDataGeneration)
            .put("startedAtMs", host.recoveryStartedAtMs)
            .put("updatedAtMs", System.currentTimeMillis())
            .put("contentType", payload["contentType"] ?: "single")
            .put("title", host.recoveryTitle)
            .put("seriesTitle", host.recoverySeriesTitle)
            .put("imdbId", host.recoveryImdbId)
            .put("resumeId", payload["resumeId"])
            .put("url", payload["url"])
            .put("itemIndex", payload["itemIndex"] ?: 0)
            .put("season", payload["season"])
            .put("episode", payload["episode"])
            .put("positionMs", position)
            .put("durationMs", duration)
            .put("speed", payload["speed"] ?: 1.0)
            .put("aspect", payload["aspect"] ?: "contain")
            .put("completed", payload["completed"] == true)
            .put("completionReached", payload["completionReached"] == true)
            .put("localCompleted", payload["localCompleted"] == true)
            .put("localCompletionEligible", payload["localCompletionEligible"] == true)
            .put("localCompletionReached", payload["localCompletionReached"] == true)
            .put("localCompletionTracking", payload["localCompletionTracking"] == true)
            .put("completionThreshold", payload["completionThreshold"] ?: 80)
            .toString()
        // Final snapshots and completion reports are written synchronously so they are on disk
        // before this returns; routine checkpoints are written asynchronously.
        if (synchronous || payload["completed"] == true || payload["localCompleted"] == true) {
            TvPlaybackRecoveryStore.stage(activity.filesDir, snapshot)
        } else {
            TvPlaybackRecoveryStore.stageAsync(activity.filesDir, snapshot)
        }
    }

    /**
     * The session id and sequence identify which staged checkpoint the reply accepted.
     */
    private fun acknowledgeRecoveryCheckpoint(sequence: Long) {
        TvPlaybackRecoveryStore.acknowledgeAsync(
            activity.filesDir,
            host.sourcePersistenceSessionId,
            sequence
        )
    }
}
