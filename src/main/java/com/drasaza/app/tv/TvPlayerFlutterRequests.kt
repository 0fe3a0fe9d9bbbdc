package com.drasaza.app.tv

import android.os.Handler
import android.os.Looper
import com.drasaza.app.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

private const val STREAM_REQUEST_TIMEOUT_MS = 60_000L

/**
 * Asks Flutter to resolve the stream of a playlist item whose url is still blank. [callback]
 * gets (url, provider) exactly once: both null when Flutter fails, answers nothing usable, is
 * not attached, or does not answer in time.
 */
fun requestStreamFromFlutter(item: PlaybackItem, index: Int, callback: (String?, String?) -> Unit) {
    val delivered = AtomicBoolean(false)
    val main = Handler(Looper.getMainLooper())
    fun deliver(url: String?, provider: String?) {
        if (delivered.compareAndSet(false, true)) main.post { callback(url, provider) }
    }
    val channel = MainActivity.androidTvPlayerChannel ?: return deliver(null, null)
    main.postDelayed({ deliver(null, null) }, STREAM_REQUEST_TIMEOUT_MS)
    channel.invokeMethod(
        "requestStream",
        mapOf(
            "index" to index,
            "id" to item.id,
            "title" to item.title,
            "season" to item.season,
            "episode" to item.episode,
            "provider" to item.provider,
        ),
        object : MethodChannel.Result {
            override fun success(result: Any?) = when (result) {
                is String -> deliver(result.takeIf { it.isNotEmpty() }, null)
                is Map<*, *> -> deliver((result["url"] as? String)?.takeIf { it.isNotEmpty() }, result["provider"] as? String)
                else -> deliver(null, null)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = deliver(null, null)

            override fun notImplemented() = deliver(null, null)
        },
    )
}

/** Hands playback of the episode after S[season]E[episode] of [imdbId] to Flutter's quick play. */
fun requestQuickPlayNextEpisode(imdbId: String, season: Int, episode: Int) {
    MainActivity.androidTvPlayerChannel?.invokeMethod(
        "requestQuickPlayNextEpisode",
        mapOf("imdbId" to imdbId, "season" to season, "episode" to episode),
    )
}
