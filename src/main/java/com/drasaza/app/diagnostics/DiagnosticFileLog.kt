package com.drasaza.app.diagnostics

import android.util.Log
import java.io.File
import java.util.concurrent.Executors

/**
 * A plain-text diagnostics log, one line per event, in [directory] once the app has set it
 * (files/diagnostics), kept below [MAX_BYTES] by starting over. Also echoed to logcat.
 */
object DiagnosticFileLog {
    private const val MAX_BYTES = 512 * 1024L
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "diagnostic-log").apply { isDaemon = true } }

    @Volatile
    var directory: File? = null

    @JvmStatic
    @JvmOverloads
    fun record(category: String, event: String, message: String, level: String = "info") {
        val line = "${System.currentTimeMillis()} $level $category/$event $message"
        if (level == "error") Log.e("DiagnosticFileLog", line) else Log.i("DiagnosticFileLog", line)
        val dir = directory ?: return
        writer.execute {
            runCatching {
                dir.mkdirs()
                val file = File(dir, "app.log")
                if (file.length() > MAX_BYTES) file.delete()
                file.appendText(line + "\n")
            }
        }
    }

    @JvmStatic
    fun recordError(category: String, event: String, error: Throwable) =
        record(category, event, "${error.javaClass.name}: ${error.message} ${DiagnosticFailure.describe(error)}", "error")
}
