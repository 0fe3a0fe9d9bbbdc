package com.drasaza.app.tv

import android.os.Handler
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException

/**
 * Keeps a live IPTV channel playing. A tune that doesn't reach READY within [STALL_MS] is a
 * "video-stall"; a live stream that ends, or fails with a fatal error, also starts a recovery
 * episode: the channel is retuned after a growing delay, up to [MAX_ATTEMPTS] times, then the
 * episode surrenders until the user presses play ([userRetry]). An AUTH error surrenders at once,
 * since a refused stream doesn't come back by retrying. While the network is down ([setOffline])
 * retunes wait, and the waiting one runs when it is back. READY ends the episode ([Callbacks.onRecovered]).
 */
class IptvLiveRecovery(
    private val handler: Handler,
    private val callbacks: Callbacks,
) {
    interface Callbacks {
        fun isEligible(): Boolean
        fun onEpisodeVisible(attempt: Int)
        fun performRetune(source: String, attempt: Int)
        fun onRecovered()
        fun onSurrender(source: String)
    }

    enum class ErrorClass { AUTH, NOT_FOUND, NETWORK, FORMAT, DECODER, OTHER }

    private var attempt = 0
    private var surrendered = false
    private var expectRetune = false
    private var offline = false
    private var waitingSource: String? = null
    private var stallCheck: Runnable? = null
    private var retune: Runnable? = null

    fun isSurrendered(): Boolean = surrendered

    /** The next tune comes from [Callbacks.performRetune], so it continues the episode. */
    fun setExpectRetune(expect: Boolean) {
        expectRetune = expect
    }

    fun onTuneStarted() {
        if (!expectRetune) {
            // A new channel or stream: a fresh start.
            cancel()
            attempt = 0
            surrendered = false
        }
        expectRetune = false
        cancelStallCheck()
        val check = Runnable {
            stallCheck = null
            begin("video-stall")
        }
        stallCheck = check
        handler.postDelayed(check, STALL_MS)
    }

    fun onReady() {
        cancelStallCheck()
        if (attempt == 0 && !surrendered) return
        cancel()
        attempt = 0
        surrendered = false
        callbacks.onRecovered()
    }

    fun onEnded() = begin("ended")

    /** True when the error was taken over: a retune is on its way or the episode surrendered. */
    fun onFatalError(errorClass: ErrorClass): Boolean {
        if (!callbacks.isEligible()) return false
        cancelStallCheck()
        if (errorClass == ErrorClass.AUTH) {
            surrender("auth")
            return true
        }
        begin("error-" + errorClass.name.lowercase())
        return surrendered || retune != null || waitingSource != null
    }

    fun setOffline(isOffline: Boolean) {
        offline = isOffline
        if (isOffline) return
        val source = waitingSource ?: return
        waitingSource = null
        runRetune(source)
    }

    /** The user asked to play again: a new episode starts with an immediate retune. */
    fun userRetry(source: String) {
        cancel()
        surrendered = false
        attempt = 0
        runRetune(source)
    }

    private fun begin(source: String) {
        if (surrendered || retune != null || waitingSource != null || !callbacks.isEligible()) return
        if (attempt >= MAX_ATTEMPTS) {
            surrender(source)
            return
        }
        val task = Runnable {
            retune = null
            runRetune(source)
        }
        retune = task
        handler.postDelayed(task, RETRY_DELAYS_MS[attempt.coerceAtMost(RETRY_DELAYS_MS.lastIndex)])
    }

    private fun runRetune(source: String) {
        if (offline) {
            waitingSource = source
            return
        }
        if (!callbacks.isEligible()) return
        attempt++
        callbacks.onEpisodeVisible(attempt)
        callbacks.performRetune(source, attempt)
    }

    private fun surrender(source: String) {
        cancel()
        surrendered = true
        callbacks.onSurrender(source)
    }

    private fun cancelStallCheck() {
        stallCheck?.let { handler.removeCallbacks(it) }
        stallCheck = null
    }

    private fun cancel() {
        cancelStallCheck()
        retune?.let { handler.removeCallbacks(it) }
        retune = null
        waitingSource = null
    }

    companion object {
        const val STALL_MS = 15_000L
        const val MAX_ATTEMPTS = 5
        private val RETRY_DELAYS_MS = longArrayOf(1_000L, 2_000L, 4_000L, 8_000L, 8_000L)
    }
}

/** What kind of fault a player error is, for [IptvLiveRecovery.onFatalError]. */
fun classifyIptvError(error: PlaybackException): IptvLiveRecovery.ErrorClass {
    val causes = generateSequence<Throwable>(error) { it.cause }.toList()
    val http = causes.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.responseCode
    return when {
        http == 401 || http == 403 -> IptvLiveRecovery.ErrorClass.AUTH
        http == 404 || http == 410 -> IptvLiveRecovery.ErrorClass.NOT_FOUND
        causes.any { it is UnrecognizedInputFormatException } -> IptvLiveRecovery.ErrorClass.FORMAT
        error.errorCode in 2000..2999 -> IptvLiveRecovery.ErrorClass.NETWORK
        error.errorCode in 3000..3999 -> IptvLiveRecovery.ErrorClass.FORMAT
        error.errorCode in 4000..4999 -> IptvLiveRecovery.ErrorClass.DECODER
        else -> IptvLiveRecovery.ErrorClass.OTHER
    }
}
