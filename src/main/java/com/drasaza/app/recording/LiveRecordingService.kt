/*
 * A foreground service that records live streams. A start intent builds a row, claims the URL,
 * opens a destination and hands the copy to a thread for that task, while the main thread owns the
 * job map, the time caps and two repeating ticks. When the stream ends, fails or is cancelled,
 * finish writes the final row on the recording thread and posts the cleanup back to the main
 * thread. The service leaves the foreground and stops once no job is left.
 */
package com.drasaza.app.recording

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.format.Formatter
import androidx.core.app.NotificationCompat
import com.drasaza.app.R
import com.drasaza.app.profiles.ProfilePreferenceProjection
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Records live HTTP(S) streams in the foreground: each start claims its URL in
 * [RecordingRegistry], copies the stream into a [RecordingDestination] on its own thread and keeps
 * its row in [RecordingTaskStore], until its time cap, a stop intent, or the end or failure of the
 * stream.
 */
class LiveRecordingService : Service() {

    /**
     * One running recording. The main thread sets stopped, and the recording thread reads it to
     * tell a requested stop from a failure. call lets the main thread cancel a blocking read, and
     * cap is the time-cap runnable that finish removes.
     */
    private class Job(val entry: RecordingEntry, val live: RecordingRegistry.Live) {
        @Volatile var stopped = false
        @Volatile var call: Call? = null
        lateinit var cap: Runnable
    }

    /**
     * Keyed by task id. Entries are added in start and removed only by the cleanup that finish
     * posts, so the ticks and stopIfIdle still see a job until its final row is written.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself each second while any job runs. start posts it when the first job arrives,
     * and stopIfIdle removes it.
     */
    private val notificationTick = object : Runnable {
        override fun run() {
            updateNotification()
            if (jobs.isNotEmpty()) handler.postDelayed(this, NOTIFICATION_INTERVAL_MS)
        }
    }
    /**
     * Follows the same pattern every ten seconds, so the stored byte count lags the live count by
     * at most about one interval.
     */
    private val healthTick = object : Runnable {
        override fun run() {
            checkRecordingHealth()
            if (jobs.isNotEmpty()) handler.postDelayed(this, HEALTH_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every command ends in stopIfIdle, so a dropped or refused start, or a stop for an unknown
     * task, stops the service again when nothing is recording. START_NOT_STICKY keeps the system
     * from restarting the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A foreground start must reach the foreground, even when it records nothing.
                enterForeground()
                start(intent)
            }
            ACTION_STOP -> intent.getStringExtra(EXTRA_TASK_ID)?.let(::stopRecording)
        }
        stopIfIdle()
        return START_NOT_STICKY
    }

    /**
     * Clearing the handler drops the ticks and every pending time cap. Each job is then flagged
     * and its call cancelled, so its thread ends without an error message.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        jobs.keys.forEach(::stopRecording)
        super.onDestroy()
    }

    /**
     * A missing task id or URL ends the start quietly. A missing file name falls back to
     * recording.ts, and a missing cap falls back to six hours.
     */
    private fun start(intent: Intent) {
        val taskId = intent.getStringExtra(EXTRA_TASK_ID) ?: return
        val url = intent.getStringExtra(EXTRA_URL) ?: return
        val fileName = intent.getStringExtra(EXTRA_FILE_NAME) ?: "recording.ts"
        val channelName = intent.getStringExtra(EXTRA_CHANNEL_NAME) ?: ""
        val maxMs = intent.getLongExtra(EXTRA_MAX_MS, DEFAULT_MAX_MS)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val headers = intent.getSerializableExtra(EXTRA_HEADERS) as? HashMap<String, String> ?: HashMap()
        // One recording per URL: a start for a URL that is already recording is dropped.
        if (RecordingRegistry.claimOrExisting(url, taskId) != null) return
        val now = System.currentTimeMillis()
        // resourceAuthorizationRevision stays null when the intent lacks that extra, matching
        // buildStartIntent, which omits it for a null revision.
        var entry = RecordingEntry(
            taskId = taskId, url = url, headers = headers, fileName = fileName, channelName = channelName,
            uri = null, status = "recording", bytes = 0L, startedAtMs = now, endAtMs = now + maxMs,
            errorMessage = null, updatedAt = now, published = false,
            ownerProfileId = intent.getStringExtra(EXTRA_PROFILE_ID) ?: "legacy-admin-v1",
            connectionResourceId = intent.getStringExtra(EXTRA_RESOURCE_ID),
            profileAuthorizationRevision = intent.getLongExtra(EXTRA_AUTHORIZATION_REVISION, 1L),
            resourceAuthorizationRevision =
                if (intent.hasExtra(EXTRA_RECORDINGS_REVISION)) intent.getLongExtra(EXTRA_RECORDINGS_REVISION, 0L) else null,
        )
        // The limit counts the recordings already live in the registry. With the default of 2 and
        // two recordings live, a third start is stored as failed with this reason, and no
        // destination is created.
        val refusal = if (RecordingRegistry.live.size >= maxConcurrent(this)) "recording limit reached" else null
        val created = if (refusal == null) RecordingDestination.create(this, fileName, MIME_TYPE) else null
        if (created !is RecordingDestination.Created.Ok) {
            // The failed row is kept, and any store refusal is ignored. The URL's pending claim is
            // released so that a later start for the same URL is not dropped.
            val reason = refusal ?: (created as RecordingDestination.Created.Failed).reason
            runCatching { RecordingTaskStore.put(this, entry.copy(status = "failed", errorMessage = reason)) }
            RecordingRegistry.resolvePendingStart(url, taskId)
            return
        }
        entry = entry.copy(uri = created.uri.toString())
        try {
            RecordingTaskStore.put(this, entry)
        } catch (e: Exception) {
            // The owner may no longer record: nothing is kept.
            RecordingTaskStore.deleteDestination(this, created.uri)
            RecordingRegistry.resolvePendingStart(url, taskId)
            return
        }
        // The job enters the map and the notification before the registry lists it as live, and
        // its cap fires maxMs from now. The ticks are posted only for the first job, since they
        // repost themselves while any job remains.
        val job = Job(entry, RecordingRegistry.Live(url, channelName, fileName, now))
        job.cap = Runnable { stopRecording(taskId) }
        jobs[taskId] = job
        updateNotification()
        RecordingRegistry.promoteToLive(taskId, job.live)
        RecordingRegistry.notifyChanged()
        handler.postDelayed(job.cap, maxMs)
        if (jobs.size == 1) {
            handler.postDelayed(notificationTick, NOTIFICATION_INTERVAL_MS)
            handler.postDelayed(healthTick, HEALTH_INTERVAL_MS)
        }
        thread(name = "recording-$taskId") { record(job) }
    }

    /** Copies the stream into the destination; runs on the job's own thread. */
    private fun record(job: Job) {
        val entry = job.entry
        var uri = Uri.parse(entry.uri)
        var output: RecordingDestination.Output? = null
        var error: String? = null
        try {
            val request = Request.Builder().url(entry.url)
                .apply { entry.headers.forEach { (name, value) -> header(name, value) } }
                .build()
            // The call is stored before stopped is checked. A stop that ran earlier found no call
            // to cancel, so it is cancelled here; execute then throws, and the job ends as a stop.
            val call = client.newCall(request)
            job.call = call
            if (job.stopped) call.cancel()
            // Only a successful response opens the destination, so a refused request writes
            // nothing.
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                // The file may be opened at another location. uri follows it, so finish updates
                // and publishes the file that actually holds the bytes.
                val (opened, out) = RecordingDestination.openWithFallback(this, uri, entry.fileName, MIME_TYPE)
                    ?: throw IOException("could not open the destination")
                uri = opened
                output = out
                val input = response.body!!.byteStream()
                val buffer = ByteArray(64 * 1024)
                // Copies in 64 KiB reads until the end of the stream. bytes is the counter that
                // the notification, the health tick and finish all read.
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.stream.write(buffer, 0, read)
                    job.live.bytes += read
                }
            }
        } catch (e: Exception) {
            // A cancel caused by a stop also lands here, but only an unrequested failure keeps a
            // message.
            if (!job.stopped) error = e.message ?: e.javaClass.simpleName
        } finally {
            output?.syncAndClose()
        }
        finish(job, uri, error)
    }

    /** Saves the final row: `done` and published when bytes were saved, else `failed`. */
    private fun finish(job: Job, uri: Uri, error: String?) {
        // The outcome rests on bytes alone. A stream that fails after writing 1 byte is still done
        // and published, with its error kept on the row. With 0 bytes, the destination is deleted
        // and the row is marked failed.
        val bytes = job.live.bytes
        val saved = bytes > 0
        if (!saved) RecordingTaskStore.deleteDestination(this, uri)
        val now = System.currentTimeMillis()
        // A store refusal is ignored here so that the registry and job cleanup below still run.
        runCatching {
            RecordingTaskStore.put(this, job.entry.copy(
                uri = uri.toString(),
                status = if (saved) "done" else "failed",
                bytes = bytes,
                endAtMs = now,
                errorMessage = error ?: if (saved) null else "no data was received",
                updatedAt = now,
                published = saved && RecordingTaskStore.publishRow(this, uri),
            ))
        }
        // The registry is updated from the recording thread. The job map, the cap and the service
        // stop are posted to the main thread, which owns them.
        RecordingRegistry.live.remove(job.entry.taskId)
        RecordingRegistry.notifyChanged()
        handler.post {
            jobs.remove(job.entry.taskId)
            handler.removeCallbacks(job.cap)
            updateNotification()
            stopIfIdle()
        }
    }

    /**
     * Only flags the job and cancels its call; the recording thread and finish do the rest. An
     * unknown or finished task id does nothing.
     */
    private fun stopRecording(taskId: String) {
        val job = jobs[taskId] ?: return
        job.stopped = true
        job.call?.cancel()
    }

    /** Keeps each running row's bytes current; a row whose owner lost the right to record stops. */
    private fun checkRecordingHealth() {
        // A SecurityException from the store stops that recording. Other store failures are left
        // for the next tick.
        val now = System.currentTimeMillis()
        for (job in jobs.values) {
            if (job.stopped) continue
            try {
                RecordingTaskStore.put(this, job.entry.copy(bytes = job.live.bytes, updatedAt = now))
            } catch (_: SecurityException) {
                stopRecording(job.entry.taskId)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Removes the notification with the foreground state and stops the service; a later start
     * intent creates it again.
     */
    private fun stopIfIdle() {
        if (jobs.isNotEmpty()) return
        handler.removeCallbacks(notificationTick)
        handler.removeCallbacks(healthTick)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Creating an existing channel has no effect, so this runs on every start. From Android 10 the
     * service declares the data-sync foreground type.
     */
    private fun enterForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Recordings", NotificationManager.IMPORTANCE_LOW),
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification())
        }
    }

    /**
     * Skipped when no jobs remain, so a late tick does not post the notification again after the
     * foreground is left.
     */
    private fun updateNotification() {
        if (jobs.isEmpty()) return
        runCatching { getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification()) }
    }

    /**
     * The title follows the job count. One job on a channel named News reads "Recording News", and
     * three jobs read "Recording 3 channels". The text is the summed byte count as a short file
     * size.
     */
    private fun notification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(when (jobs.size) {
            0 -> "Recording"
            1 -> "Recording ${jobs.values.first().live.channelName}"
            else -> "Recording ${jobs.size} channels"
        })
        .setContentText(Formatter.formatShortFileSize(this, jobs.values.sumOf { it.live.bytes }))
        .build()

    companion object {
        const val ACTION_START = "com.drasaza.app.recording.action.START"
        const val ACTION_STOP = "com.drasaza.app.recording.action.STOP"
        const val EXTRA_TASK_ID = "extra_task_id"
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_FILE_NAME = "extra_file_name"
        private const val EXTRA_CHANNEL_NAME = "extra_channel_name"
        private const val EXTRA_HEADERS = "extra_headers"
        private const val EXTRA_MAX_MS = "extra_max_ms"
        private const val EXTRA_PROFILE_ID = "extra_profile_id"
        private const val EXTRA_RESOURCE_ID = "extra_resource_id"
        private const val EXTRA_AUTHORIZATION_REVISION = "extra_authorization_revision"
        private const val EXTRA_RECORDINGS_REVISION = "extra_recordings_revision"
        private const val MIME_TYPE = "video/mp2t"
        private const val CHANNEL_ID = "recordings"
        private const val NOTIFICATION_ID = 7401
        private const val NOTIFICATION_INTERVAL_MS = 1_000L
        private const val HEALTH_INTERVAL_MS = 10_000L
        // 6 × 60 × 60 × 1000 = 21,600,000 ms, used when the intent carries no cap.
        private const val DEFAULT_MAX_MS = 6L * 60L * 60L * 1000L
        // Used when the device setting is absent or not a number. A setting of 0 or below is
        // raised to 1.
        private const val DEFAULT_MAX_CONCURRENT = 2

        private val client = OkHttpClient()

        // The revision extra is put only when it is non-null, and start reads its absence back as
        // null through hasExtra.
        fun buildStartIntent(
            context: Context,
            taskId: String,
            url: String,
            fileName: String,
            channelName: String,
            headers: HashMap<String, String>,
            maxMs: Long,
            profileId: String,
            resourceId: String?,
            authorizationRevision: Long,
            recordingsRevision: Long?,
        ): Intent = Intent(context, LiveRecordingService::class.java)
            .setAction(ACTION_START)
            .putExtra(EXTRA_TASK_ID, taskId)
            .putExtra(EXTRA_URL, url)
            .putExtra(EXTRA_FILE_NAME, fileName)
            .putExtra(EXTRA_CHANNEL_NAME, channelName)
            .putExtra(EXTRA_HEADERS, headers)
            .putExtra(EXTRA_MAX_MS, maxMs)
            .putExtra(EXTRA_PROFILE_ID, profileId)
            .putExtra(EXTRA_RESOURCE_ID, resourceId)
            .putExtra(EXTRA_AUTHORIZATION_REVISION, authorizationRevision)
            .apply { recordingsRevision?.let { putExtra(EXTRA_RECORDINGS_REVISION, it) } }

        /** Before Android 10 recordings go to shared storage, which needs the storage permission. */
        fun needsLegacyPermission(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED

        // From Android 10 recording is always supported. Before that, it needs both the storage
        // permission and mounted shared storage.
        fun isSupported(context: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                !needsLegacyPermission(context) && Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

        /** How many recordings may run at once (the IPTV settings' limit). */
        fun maxConcurrent(context: Context): Int =
            ProfilePreferenceProjection.getDeviceString(context, "recording_max_concurrent")?.toIntOrNull()
                ?.coerceAtLeast(1) ?: DEFAULT_MAX_CONCURRENT

        /** Where recordings go before Android 10: Download/Drasaza/Recordings on shared storage. */
        @Suppress("DEPRECATION")
        fun legacyRecordingsDir(): File =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Drasaza/Recordings")
    }
}
