/*
 * Drives the IPTV player's Record button and the "record this programme" dialog, choosing between
 * a background recording engine and an older in-process recorder based on a profile flag. Player
 * state (channel list, sources, current URL and headers, the legacy recorder and the button) is
 * read from the Host on each call, so every action reflects the channel playing at that moment.
 * Engine recordings are started and stopped through LiveRecordingService intents and found again
 * via RecordingRegistry. Scheduled programmes are saved to RecordingScheduleStore and then handed
 * to RecordingAlarmReceiver. updateRecordButtonState should be called after any start or stop so
 * the button label matches.
 */
package com.drasaza.app.tv

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.drasaza.app.profiles.ProfilePreferenceProjection
import com.drasaza.app.recording.LiveRecordingService
import com.drasaza.app.recording.RecordingAlarmReceiver
import com.drasaza.app.recording.RecordingRegistry
import com.drasaza.app.recording.RecordingSchedule
import com.drasaza.app.recording.RecordingScheduleStore

import java.util.Date
import java.util.HashMap
import java.util.regex.Pattern

/**
 * Record button and scheduled-recording actions for the IPTV player.
 */
class TvIptvRecordingActionsController(
    private val activity: AppCompatActivity,
    private val host: Host,
) {
    /**
     * Supplies the live player state this controller reads; none of these values are cached here,
     * so a zap is picked up on the next call.
     */
    interface Host {
        val iptvChannels: List<IptvChannelEntry>
        val iptvSources: List<IptvSourceEntry>
        val iptvSourceId: String?
        val iptvHlsForcedUrls: Set<String>
        val currentIptvIndex: Int
        val currentIptvStreamUrl: String?
        val currentIptvHttpHeaders: Map<String, String>
        val iptvRecordingController: IptvRecordingController
        val iptvRecordButton: AppCompatButton?
        val legacyStoragePermissionRequestCode: Int
    }

    /**
     * Request code for the notification prompt; storage prompts use the host's own code instead,
     * and the results go to the activity.
     */
    private val notificationPermissionRequestCode = 7403

    // Read the recording-engine flag once per controller.
    val recordingEngineEnabled: Boolean by lazy {
        // Read on first access with a default of true; later changes to the preference are not
        // seen by this controller instance.
        ProfilePreferenceProjection.getBoolean(activity, "recording_engine_enabled", true)
    }
    /**
     * Refreshes the button when invoked, but does nothing once the activity is finishing or
     * destroyed, so a late callback never touches a torn-down view.
     */
    val recordingRegistryListener: () -> Unit = {
        if (!activity.isDestroyed && !activity.isFinishing) {
            updateRecordButtonState()
        }
    }

    /**
     * True when a recording can be started on the current channel.
     */
    private fun canRecordCurrentIptv(): Boolean {
        // Needing the legacy storage permission still counts as recordable, which keeps the button
        // enabled so a press can trigger the permission request in toggleEngineRecording.
        if (recordingEngineEnabled) {
            if (!LiveRecordingService.isSupported(activity) &&
                !LiveRecordingService.needsLegacyPermission(activity)
            ) {
                return false
            }
            val url = host.currentIptvStreamUrl ?: return false
            return engineRecordableUrl(url) != null
        }
        // Legacy recorder path.
        return IptvRecordingController.isSupported() && !isCurrentIptvSegmented()
    }

    /**
     * Maps a channel URL onto a URL the engine can record: segmented (HLS)
     * URLs map to their `.ts` twin; other HTTP(S) URLs are recordable as-is;
     * any other scheme is not recordable (null).
     */
    private fun engineRecordableUrl(url: String): String? {
        if (!url.startsWith("http://", ignoreCase = true) &&
            !url.startsWith("https://", ignoreCase = true)
        ) {
            return null
        }
        // Membership in the forced set is an exact string match and wins regardless of how the URL
        // looks.
        return if (url in host.iptvHlsForcedUrls || isSegmentedStreamUrl(url)) {
            xtreamTsTwin(url)
        } else {
            url
        }
    }

    /**
     * Whether a programme on this channel can be scheduled.
     */
    private fun isSchedulableStreamUrl(url: String): Boolean {
        // Only a recordable URL that is a plain TS stream or an Xtream live
        // stream can be scheduled.
        val path = (engineRecordableUrl(url) ?: return false)
            .substringBefore('?')
            .substringBefore('#')
            .lowercase()
        if (path.endsWith(".ts") || path.endsWith(".mts") || path.endsWith(".m2ts")) {
            return true
        }
        val xtreamLive =
            Pattern.compile("^https?://[^/]+/(?:live/)?[^/]+/[^/]+/\\d+(?:\\.ts)?$")
        return xtreamLive.matcher(path).matches()
    }

    /** Asks once for POST_NOTIFICATIONS on API 33+. */
    private fun maybeAskNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices return at
        // once.
        if (Build.VERSION.SDK_INT < 33) return
        if (ContextCompat.checkSelfPermission(
                activity, android.Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // The asked flag is written before the request, so the user is prompted at most once
        // whether they grant or refuse.
        val prefs = activity.getSharedPreferences("drasaza_permissions", Context.MODE_PRIVATE)
        if (prefs.getBoolean("notification_permission_asked", false)) return
        prefs.edit().putBoolean("notification_permission_asked", true).apply()
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
            notificationPermissionRequestCode,
        )
    }

    /** The source of this channel when it's known, else the active source. */
    private fun recordingResourceFor(entry: IptvChannelEntry?): IptvSourceEntry? {
        // A missing entry or entry source falls back to the active source id; when no source
        // matches, callers pass null resource ids onward.
        val sourceId = entry?.sourceId ?: host.iptvSourceId
        return host.iptvSources.firstOrNull { it.id == sourceId }
    }

    /**
     * Returns the registry task id of an engine recording for the current channel, or null when
     * none is live or there is no current URL.
     */
    fun engineTaskIdForCurrentChannel(): String? {
        val url = host.currentIptvStreamUrl ?: return null
        // Look up both the raw URL and its engine-recordable form.
        RecordingRegistry.taskIdForUrl(url)?.let { return it }
        // Recordings are started with the engine-recordable URL, so a lookup by the raw URL alone
        // could miss a channel whose URL was converted.
        engineRecordableUrl(url)?.let { twin -> RecordingRegistry.taskIdForUrl(twin)?.let { return it } }
        return null
    }

    /** Start an engine recording for the current channel, or stop the one
     *  already running for it. */
    private fun toggleEngineRecording() {
        // A live task on this channel turns the press into a stop, sent as a STOP action to the
        // service so the service finishes and saves the file itself.
        val stopTaskId = engineTaskIdForCurrentChannel()
        if (stopTaskId != null) {
            try {
                activity.startService(
                    Intent(activity, LiveRecordingService::class.java).apply {
                        action = "com.drasaza.app.recording.action.STOP"
                        putExtra("extra_task_id", stopTaskId)
                    },
                )
                Toast.makeText(activity, "Recording stopped — saving…", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(activity, "Couldn't stop recording", Toast.LENGTH_SHORT).show()
            }
            return
        }
        // The permission request comes before the support check and returns, so the user has to
        // press Record again once storage access is granted.
        if (LiveRecordingService.needsLegacyPermission(activity)) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                host.legacyStoragePermissionRequestCode,
            )
            Toast.makeText(
                activity,
                "Allow storage access, then press Record again",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        if (!LiveRecordingService.isSupported(activity)) {
            Toast.makeText(activity, "Recording isn't available on this device", Toast.LENGTH_SHORT).show()
            return
        }
        val rawUrl = host.currentIptvStreamUrl
        if (rawUrl.isNullOrEmpty()) return
        val url = engineRecordableUrl(rawUrl)
        if (url == null) {
            // Non-HTTP(S) scheme (rtsp, rtmp, …): the engine cannot record it.
            Toast.makeText(activity, "Recording isn't supported for this stream", Toast.LENGTH_SHORT).show()
            return
        }

        // The limit counts every live engine recording, not just this channel's; with a limit of 2
        // and two running, a third start is refused.
        val limit = LiveRecordingService.maxConcurrent(activity)
        if (RecordingRegistry.live.size >= limit) {
            Toast.makeText(
                activity,
                "Recording limit reached ($limit at a time) — stop one, or raise the limit in IPTV settings",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // Re-check recording authorization before starting.
        maybeAskNotificationPermission()
        // getOrNull tolerates a stale index; a null channel falls back to "recording" for the file
        // name and "Live channel" for the display name.
        val channel = host.iptvChannels.getOrNull(host.currentIptvIndex)
        val resource = recordingResourceFor(channel)
        val context = ProfilePreferenceProjection.activeJobContext(activity)
        // Authorization is checked against the active profile's revision and the source's resource
        // revision; a failure stops the start with a toast.
        if (!ProfilePreferenceProjection.jobAuthorizationValid(
                activity, context.profileId, context.authorizationRevision,
                "recordings", resource?.connectionResourceId,
                resource?.connectionResourceRevision, requireStartAllowed = true,
            )
        ) {
            Toast.makeText(activity, "Recording is disabled for this profile", Toast.LENGTH_SHORT).show()
            return
        }
        // The file name is the sanitized channel name, a timestamp and ".ts"; the task id is based
        // on the current time in milliseconds.
        val fileName = "${sanitizeRecordingName(channel?.name ?: "recording")}_${recordingTimestamp()}.ts"
        val taskId = "rec-${System.currentTimeMillis()}"
        val name = channel?.name ?: "Live channel"
        try {
            // Headers are copied into a new HashMap, so the intent carries a snapshot independent
            // of later changes to the host's map.
            ContextCompat.startForegroundService(
                activity,
                LiveRecordingService.buildStartIntent(
                    activity, taskId, url, fileName, name,
                    HashMap(host.currentIptvHttpHeaders),
                    21_600_000L,
                    profileId = context.profileId,
                    resourceId = resource?.connectionResourceId,
                    authorizationRevision = context.authorizationRevision,
                    recordingsRevision = resource?.connectionResourceRevision,
                ),
            )
            Toast.makeText(
                activity,
                "Recording in background — keeps going if you zap or leave",
                Toast.LENGTH_LONG,
            ).show()
        } catch (e: Exception) {
            // Any exception from starting the foreground service is caught and shown as a toast
            // instead of crashing the player.
            Toast.makeText(activity, "Couldn't start recording", Toast.LENGTH_SHORT).show()
        }
    }

    /** Finalize a still-running legacy recording. A no-op when nothing was
     *  recording. */
    fun finalizeIptvRecordingIfActive() {
        // Only the legacy recorder is affected; engine recordings run in the service and keep
        // going.
        if (!host.iptvRecordingController.isActive) return
        val result = host.iptvRecordingController.stop()
        updateRecordButtonState()
        // The warning shows only when data was recorded but not published, and not while the
        // activity is finishing.
        if (result.wasRecording && !result.published && !activity.isFinishing) {
            Toast.makeText(
                activity,
                "Recording stopped, but couldn't be added to Downloads",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * A null current URL counts as segmented, so the legacy path treats a missing stream as
     * unrecordable.
     */
    fun isCurrentIptvSegmented(): Boolean {
        val url = host.currentIptvStreamUrl ?: return true
        // HLS-forced or segmented streams cannot be raw-appended.
        return url in host.iptvHlsForcedUrls || isSegmentedStreamUrl(url)
    }

    /**
     * Schedule one programme for background recording. Every failure ends
     * with a toast.
     */
    fun promptScheduleRecording(entry: IptvChannelEntry, program: IptvEpgProgram) {
        // The gates run in a fixed order: engine flag, storage permission, device support, exact
        // alarms, schedulable URL, recordable URL, then duplicates, and each failure returns after
        // its toast.
        if (!recordingEngineEnabled) {
            Toast.makeText(activity, "Scheduled recording isn't available", Toast.LENGTH_SHORT).show()
            return
        }
        if (LiveRecordingService.needsLegacyPermission(activity)) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                host.legacyStoragePermissionRequestCode,
            )
            Toast.makeText(
                activity,
                "Allow storage access, then pick the programme again",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        if (!LiveRecordingService.isSupported(activity)) {
            Toast.makeText(activity, "Scheduled recording isn't available", Toast.LENGTH_SHORT).show()
            return
        }
        // Scheduled starts depend on exact alarms, so without that grant nothing would fire on
        // time.
        if (!RecordingAlarmReceiver.exactAlarmsGranted(activity)) {
            Toast.makeText(
                activity,
                "Allow \"Alarms & reminders\" for Drasaza in system settings to schedule recordings",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        if (!isSchedulableStreamUrl(entry.url)) {
            Toast.makeText(activity, "This channel can't be scheduled", Toast.LENGTH_SHORT).show()
            return
        }
        // This converted URL is the one used for the duplicate check and stored in the schedule.
        val url = engineRecordableUrl(entry.url)
        if (url == null) {
            Toast.makeText(activity, "This channel can't be recorded", Toast.LENGTH_SHORT).show()
            return
        }
        // Duplicates are keyed on the converted URL plus the programme start, so the same slot on
        // the same stream is refused.
        if (RecordingScheduleStore.findDuplicate(activity, url, program.startMs) != null) {
            Toast.makeText(activity, "Already scheduled", Toast.LENGTH_SHORT).show()
            return
        }

        val timeFmt = android.text.format.DateFormat.getTimeFormat(activity)
        val window = timeFmt.format(Date(program.startMs)) +
            " – " + timeFmt.format(Date(program.stopMs))
        val limit = LiveRecordingService.maxConcurrent(activity)
        // The peak of already-saved schedules in this window plus this one; with a limit of 2 and
        // a peak of 2, overlap is 3 and the warning lists up to three conflicting titles.
        val overlap = RecordingScheduleStore.peakOverlap(
            activity, program.startMs, program.stopMs,
        ) + 1 // +1 for this schedule
        val warning = if (overlap > limit) {
            val titles = RecordingScheduleStore
                .overlappingTitles(activity, program.startMs, program.stopMs)
                .take(3).joinToString(" · ")
            "\n\nConflicts with $titles — only $limit can record at once, " +
                "so this may be skipped. Raise the limit in IPTV settings, " +
                "or cancel another recording."
        } else {
            ""
        }
        // The title switches to "Recording conflict" whenever a warning was built; confirming
        // still saves the schedule.
        AlertDialog.Builder(activity)
            .setTitle(if (warning.isEmpty()) "Record programme" else "Recording conflict")
            .setMessage("${program.title}\n${entry.name} · $window$warning")
            .setPositiveButton("Record") { _, _ ->
                maybeAskNotificationPermission()
                // Re-check authorization at confirmation time.
                val context = ProfilePreferenceProjection.activeJobContext(activity)
                // The source comes from the chosen entry, not from the channel now playing, since
                // the programme may belong to another channel.
                val resource = recordingResourceFor(entry)
                if (!ProfilePreferenceProjection.jobAuthorizationValid(
                        activity, context.profileId, context.authorizationRevision,
                        "recordings",
                        resource?.connectionResourceId, resource?.connectionResourceRevision,
                        requireStartAllowed = true,
                    )
                ) {
                    Toast.makeText(activity, "Recording is disabled for this profile", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The schedule id is based on the current time in milliseconds.
                val id = "sched-${System.currentTimeMillis()}"
                try {
                    val schedule = RecordingSchedule(
                        id,
                        entry.name,
                        url,
                        HashMap(entry.httpHeaders),
                        program.startMs,
                        program.stopMs,
                        program.title,
                        System.currentTimeMillis(),
                        context.profileId,
                        resource?.connectionResourceId,
                        context.authorizationRevision,
                        resource?.connectionResourceRevision,
                        null,
                    )
                    // The schedule is saved before alarms are registered; if saving throws,
                    // registration is skipped and only the error toast shows.
                    RecordingScheduleStore.put(activity, schedule)
                    RecordingAlarmReceiver.registerAll(activity)
                    Toast.makeText(activity, "Recording scheduled", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(activity, "Could not save the recording schedule", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The engine path handles both start and stop; the code below it runs only when the engine
     * flag is off.
     */
    fun toggleIptvRecording() {
        if (recordingEngineEnabled) {
            toggleEngineRecording()
            return
        }
        // Legacy recorder path.
        if (host.iptvRecordingController.isActive) {
            // The legacy stop reports whether the file was published, and the toast reflects that.
            val result = host.iptvRecordingController.stop()
            updateRecordButtonState()
            val message = if (result.published) {
                "Recording saved to Downloads/Drasaza/Recordings"
            } else {
                "Recording stopped, but couldn't be added to Downloads"
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            return
        }
        if (!IptvRecordingController.isSupported()) {
            Toast.makeText(activity, "Recording needs Android 10 or newer", Toast.LENGTH_SHORT).show()
            return
        }
        if (isCurrentIptvSegmented()) {
            // HLS-forced and segmented streams cannot be raw-appended.
            Toast.makeText(activity, "Recording isn't supported for this stream", Toast.LENGTH_SHORT).show()
            return
        }
        val url = host.currentIptvStreamUrl
        if (url.isNullOrEmpty()) return
        val channel = host.iptvChannels.getOrNull(host.currentIptvIndex)
        val fileName = "${sanitizeRecordingName(channel?.name ?: "recording")}_${recordingTimestamp()}.ts"
        // The legacy recorder takes the raw URL, unlike the engine path, and writes it as MPEG-TS.
        val started = host.iptvRecordingController.start(url, fileName, "video/mp2t")
        if (started) {
            updateRecordButtonState()
            Toast.makeText(activity, "Recording started", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, "Couldn't start recording", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * "&&" binds tighter than "||", so the button reads Stop for an engine task on this channel or
     * for any active legacy recording.
     */
    fun updateRecordButtonState() {
        val button = host.iptvRecordButton ?: return
        // A live engine recording on the current channel, or an active
        // legacy recording, shows "Stop".
        val stoppable = recordingEngineEnabled && engineTaskIdForCurrentChannel() != null ||
            host.iptvRecordingController.isActive
        if (stoppable) {
            button.text = "Stop"
            button.isEnabled = true
            button.isFocusable = true
            button.alpha = 1.0f
            return
        }
        // Only when nothing can be stopped does it fall back to whether a start is possible for
        // the current channel.
        val recordable = canRecordCurrentIptv()
        button.text = "Record"
        button.isEnabled = recordable
        button.isFocusable = recordable
        // A disabled Record button is also made unfocusable and dimmed to 0.4, so D-pad focus
        // skips it.
        button.alpha = if (recordable) 1.0f else 0.4f
    }
}
