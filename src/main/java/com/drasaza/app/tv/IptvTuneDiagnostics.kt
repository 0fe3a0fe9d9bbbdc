package com.drasaza.app.tv

import android.os.SystemClock
import android.util.Log
import androidx.media3.common.PlaybackException

/**
 * The log of live-TV tunes: one line per event of the current tune (start, first frame, ready,
 * buffering, error, end, recovery steps), each with the time since the tune started and the bytes
 * loaded so far, so that a slow or failing channel can be read back from the device log.
 */
class IptvTuneDiagnostics {
    private var tune = 0
    private var startedAt = 0L
    private var bytes = 0L

    fun onTuneStart(name: String, url: String, isLive: Boolean, hlsForced: Boolean) {
        tune++
        startedAt = SystemClock.elapsedRealtime()
        bytes = 0L
        note("start name=$name live=$isLive hls=$hlsForced url=${url.substringBefore('?')}")
    }

    fun onBytesLoaded(count: Long) {
        bytes += count
    }

    fun onFirstFrame() = note("first-frame")

    fun onBufferingStart(positionMs: Long) = note("buffering pos=$positionMs")

    fun onReady(positionMs: Long) = note("ready pos=$positionMs")

    fun onPlaybackEnded(positionMs: Long) = note("ended pos=$positionMs")

    fun onError(error: PlaybackException) = note("error code=${error.errorCodeName}")

    fun onRecovery(reason: String, action: String, detail: String? = null) =
        note("recovery reason=$reason action=$action" + (detail?.let { " $it" } ?: ""))

    fun note(message: String) {
        if (tune == 0) return
        Log.i(TAG, "tune=$tune t=${SystemClock.elapsedRealtime() - startedAt}ms bytes=$bytes $message")
    }

    private companion object {
        const val TAG = "IptvTune"
    }
}
