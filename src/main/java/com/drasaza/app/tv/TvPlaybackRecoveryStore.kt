package com.drasaza.app.tv

import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The playback recovery checkpoint: the latest progress snapshot, kept in the app's files until
 * Flutter acknowledges it, so progress survives a crash before it was delivered.
 */
object TvPlaybackRecoveryStore {
    private const val FILE_NAME = "android_tv_playback_recovery.json"
    private val worker = Executors.newSingleThreadExecutor(::newWorkerThread)

    @JvmStatic
    fun newWorkerThread(runnable: Runnable): Thread =
        Thread(runnable, "tv-playback-recovery").apply { isDaemon = true }

    /** Replaces the checkpoint with [snapshot] (written aside, then renamed into place). */
    @JvmStatic
    @Synchronized
    fun stage(dir: File, snapshot: String) {
        val tmp = File(dir, "$FILE_NAME.tmp")
        tmp.writeText(snapshot)
        if (!tmp.renameTo(File(dir, FILE_NAME))) tmp.delete()
    }

    @JvmStatic
    fun stageAsync(dir: File, snapshot: String) {
        worker.execute { runCatching { stage(dir, snapshot) } }
    }

    /** Drops the checkpoint once Flutter has taken session [sessionId]'s snapshot [sequence] or a later one. */
    @JvmStatic
    fun acknowledgeAsync(dir: File, sessionId: Int, sequence: Long) {
        worker.execute {
            synchronized(this) {
                val file = File(dir, FILE_NAME)
                val staged = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return@execute
                if (staged.optInt("sessionId") == sessionId && staged.optLong("sequence") <= sequence) file.delete()
            }
        }
    }
}
