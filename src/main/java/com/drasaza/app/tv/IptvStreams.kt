package com.drasaza.app.tv

import android.os.Handler
import android.os.Looper
import com.drasaza.app.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A channel whose url names a Stremio stream: the Dart side resolves it into stream candidates. */
fun isStremioIptvUrl(url: String): Boolean = url.startsWith("stremio:", ignoreCase = true)

private const val IPTV_STREAM_URLS_TIMEOUT_MS = 30_000L

/**
 * Asks the Dart side for the playable streams of a Stremio channel: `requestIptvStreamUrls`
 * {url, name} → {candidates: [{url, label}], message}. [callback] gets the candidates, and the
 * reason the channel can't play when none came back; it runs once, on the main thread, and with
 * no candidates when the answer fails or doesn't come within 30 s.
 */
fun requestIptvStreamUrls(url: String, name: String, callback: (List<IptvStremioCandidate>, String?) -> Unit) {
    val channel = MainActivity.androidTvPlayerChannel ?: return callback(emptyList(), null)
    val handler = Handler(Looper.getMainLooper())
    var answered = false
    fun answer(candidates: List<IptvStremioCandidate>, message: String?) {
        handler.post {
            if (answered) return@post
            answered = true
            callback(candidates, message)
        }
    }
    handler.postDelayed({ answer(emptyList(), null) }, IPTV_STREAM_URLS_TIMEOUT_MS)
    channel.invokeMethod("requestIptvStreamUrls", mapOf("url" to url, "name" to name), object : MethodChannel.Result {
        override fun success(result: Any?) {
            val map = result as? Map<*, *>
            val candidates = (map?.get("candidates") as? List<*>).orEmpty().mapNotNull { item ->
                val c = item as? Map<*, *> ?: return@mapNotNull null
                val streamUrl = (c["url"] as? String)?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                IptvStremioCandidate(streamUrl, (c["label"] as? String).orEmpty())
            }
            answer(candidates, (map?.get("message") as? String)?.takeIf { it.isNotEmpty() })
        }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer(emptyList(), errorMessage)
        override fun notImplemented() = answer(emptyList(), null)
    })
}

/** Tells the Dart side which stream of a Stremio channel played ([ok]), or that none did. */
fun reportIptvStreamResult(key: String, url: String?, ok: Boolean) {
    MainActivity.androidTvPlayerChannel?.invokeMethod(
        "reportIptvStreamResult", mapOf("key" to key, "url" to url, "ok" to ok),
    )
}

/** The quality badge of a stream label: 4K, 1080p, 720p, SD, else HD. */
fun iptvQualityFromLabel(label: String): String {
    val l = label.lowercase(Locale.ROOT)
    return when {
        "2160" in l || "4k" in l || "uhd" in l -> "4K"
        "1080" in l || "fhd" in l -> "1080p"
        "720" in l -> "720p"
        "480" in l || "576" in l || Regex("\\bsd\\b").containsMatchIn(l) -> "SD"
        else -> "HD"
    }
}

private fun urlPath(url: String) = url.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)

/** HLS or DASH: the stream comes as a playlist of segments, not one byte stream. */
fun isSegmentedStreamUrl(url: String): Boolean {
    val path = urlPath(url)
    return path.endsWith(".m3u8") || path.endsWith(".m3u") || path.endsWith(".mpd")
}

private val XTREAM_LIVE_URL =
    Regex("^(https?://[^/?#]+/(?:live/)?[^/?#]+/[^/?#]+/\\d+)(\\.m3u8?|\\.ts)?([?#].*)?$", RegexOption.IGNORE_CASE)

/**
 * The raw MPEG-TS url of an Xtream live channel (`…/user/pass/123.m3u8` → `…/user/pass/123.ts`),
 * or null when the url is no Xtream live url or is already that twin.
 */
fun xtreamTsTwin(url: String): String? {
    val m = XTREAM_LIVE_URL.matchEntire(url) ?: return null
    val twin = m.groupValues[1] + ".ts" + m.groupValues[3]
    return twin.takeIf { it != url }
}

/** A file-name-safe form of a channel name. */
fun sanitizeRecordingName(name: String): String =
    name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().replace(Regex("\\s+"), "_")
        .take(80).ifEmpty { "recording" }

/** The local time for recording file names, e.g. 20260118_203000. */
fun recordingTimestamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
