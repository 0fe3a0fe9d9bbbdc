package com.drasaza.app.recording

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

// Global (process-wide) registry of active recording tasks. Supports multiple concurrent
// recordings. Keyed by taskId; url→taskId lookups are derived.
object RecordingRegistry {
    class Live(val url: String, val channelName: String, val fileName: String, val startedAtMs: Long) {
        @Volatile var bytes: Long = 0L
    }

    val live = ConcurrentHashMap<String, Live>()
    // Recording starts claimed but not yet live, keyed by url with the claiming candidate id.
    val pendingStarts = ConcurrentHashMap<String, String>()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun notifyChanged() {
        mainHandler.post { notifyListeners() }
    }

    private fun notifyListeners() = listeners.forEach { runCatching { it.invoke() } }
    fun addListener(listener: () -> Unit) { listeners.addIfAbsent(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    @Synchronized
    fun claimOrExisting(url: String, candidateId: String): String? {
        taskIdForUrl(url)?.let { return it }
        pendingStarts[url]?.let { return it }
        pendingStarts[url] = candidateId
        return null
    }

    /** Registers the entry as live under taskId and drops its pending claim. */
    @Synchronized
    fun promoteToLive(taskId: String, entry: Live) {
        live[taskId] = entry
        pendingStarts.remove(entry.url, taskId)
    }

    fun resolvePendingStart(url: String, taskId: String) {
        pendingStarts.remove(url, taskId)
    }

    fun taskIdForUrl(url: String): String? =
        live.entries.firstOrNull { it.value.url == url }?.key
}
