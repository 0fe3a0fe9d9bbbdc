package com.drasaza.app.tv

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import java.io.OutputStream

/**
 * The in-player recorder: while it is active, [RecordingDataSource] tees the bytes that the player
 * reads from the recorded stream into a file in Downloads/Drasaza/Recordings (MediaStore, Android 10
 * and newer). The file stays pending until [stop] publishes it. A write failure deletes the file and
 * reports [setOnAborted]'s callback on the main thread.
 */
class IptvRecordingController(context: Context) {
    class StopResult(val wasRecording: Boolean, val published: Boolean)

    private val resolver: ContentResolver = context.applicationContext.contentResolver
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    private var url: String? = null
    private var item: Uri? = null
    private var out: OutputStream? = null
    private var onAborted: (() -> Unit)? = null

    val isActive: Boolean
        get() = synchronized(lock) { out != null }

    fun setOnAborted(callback: () -> Unit) {
        onAborted = callback
    }

    /** Starts recording [url]; false when the file can't be created. */
    fun start(url: String, fileName: String, mime: String): Boolean {
        if (!isSupported() || isActive) return false
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Drasaza/Recordings")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = runCatching { resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) }.getOrNull()
            ?: return false
        val stream = runCatching { resolver.openOutputStream(uri) }.getOrNull()
        if (stream == null) {
            runCatching { resolver.delete(uri, null, null) }
            return false
        }
        synchronized(lock) {
            this.url = url
            item = uri
            out = stream
        }
        return true
    }

    /** Whether bytes read from [uri] belong to the recording. */
    fun isRecording(uri: Uri?): Boolean = synchronized(lock) { out != null && uri?.toString() == url }

    /** Appends bytes that the player read from the recorded stream; a failure aborts the recording. */
    fun write(buffer: ByteArray, offset: Int, length: Int) {
        val failed = synchronized(lock) {
            val stream = out ?: return
            runCatching { stream.write(buffer, offset, length) }.isFailure
        }
        if (failed) {
            abortAndDelete()
            mainHandler.post { onAborted?.invoke() }
        }
    }

    /** Ends the recording and publishes the file. */
    fun stop(): StopResult {
        val (stream, uri) = synchronized(lock) { detach() }
        if (stream == null || uri == null) return StopResult(false, false)
        val published = runCatching {
            stream.close()
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null) > 0
        }.getOrDefault(false)
        if (!published) runCatching { resolver.delete(uri, null, null) }
        return StopResult(true, published)
    }

    /** Ends the recording and deletes what was written. */
    fun abortAndDelete() {
        val (stream, uri) = synchronized(lock) { detach() }
        runCatching { stream?.close() }
        uri?.let { runCatching { resolver.delete(it, null, null) } }
    }

    private fun detach(): Pair<OutputStream?, Uri?> {
        val result = out to item
        out = null
        item = null
        url = null
        return result
    }

    companion object {
        fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }
}
