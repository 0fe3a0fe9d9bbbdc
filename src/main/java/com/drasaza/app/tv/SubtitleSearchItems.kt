package com.drasaza.app.tv

import android.os.Handler
import android.os.Looper
import com.drasaza.app.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

private val SEASON_EPISODE = Regex("""(?i)\bS(\d{1,2})[ ._-]?E(\d{1,3})\b|\b(\d{1,2})x(\d{2,3})\b""")
private val RELEASE_TAG = Regex("""(?i)[ ._(\[-]((19|20)\d{2}|2160p|1080p|720p|480p|4k|web[ .-]?(dl|rip)?|bluray|bdrip|hdtv|x26[45]|h\.?26[45]|hevc|remux)\b.*$""")

/** The item's season and episode: its own fields, else an "S01E02" / "1x02" in its title. */
fun resolveSeasonEpisodeForSubtitle(item: PlaybackItem): SeasonEpisode? {
    val season = item.season
    val episode = item.episode
    if (season != null && episode != null && season > 0 && episode > 0) return SeasonEpisode(season, episode)
    val m = SEASON_EPISODE.find(item.title) ?: return null
    val s = (m.groups[1] ?: m.groups[3])!!.value.toInt()
    val e = (m.groups[2] ?: m.groups[4])!!.value.toInt()
    return if (s > 0 && e > 0) SeasonEpisode(s, e) else null
}

/** The title to search subtitles under: the item's title without episode marks and release tags. */
fun buildSubtitleSearchInitialQuery(item: PlaybackItem): String {
    val title = item.title
    val cut = SEASON_EPISODE.find(title)?.range?.first ?: title.length
    return title.substring(0, cut).replace(RELEASE_TAG, "").replace(Regex("[._]+"), " ")
        .replace(Regex("\\s+"), " ").trim(' ', '-', '·', '(', '[')
}

/**
 * Asks Flutter for the IMDb id of a playlist item that came without one (subtitles are looked up
 * by it). [callback] gets the id, or null when Flutter fails, knows none, is not attached or
 * does not answer within 30 s, exactly once on the main thread.
 */
fun requestMovieMetadataFromFlutter(item: PlaybackItem, index: Int, callback: (String?) -> Unit) {
    val delivered = AtomicBoolean(false)
    val main = Handler(Looper.getMainLooper())
    fun deliver(imdbId: String?) {
        if (delivered.compareAndSet(false, true)) main.post { callback(imdbId?.takeIf { it.isNotEmpty() }) }
    }
    val channel = MainActivity.androidTvPlayerChannel ?: return deliver(null)
    main.postDelayed({ deliver(null) }, 30_000L)
    channel.invokeMethod(
        "requestMovieMetadata",
        mapOf("index" to index, "id" to item.id, "title" to item.title),
        object : MethodChannel.Result {
            override fun success(result: Any?) = deliver(
                when (result) {
                    is String -> result
                    is Map<*, *> -> result["imdbId"] as? String
                    else -> null
                }
            )

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = deliver(null)

            override fun notImplemented() = deliver(null)
        },
    )
}
