package com.drasaza.app.tv

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

enum class TvSkipSegmentType { INTRO, OUTRO }

/** A stretch of an episode to offer skipping; [endMs] is exclusive. */
data class TvSkipSegment(val type: TvSkipSegmentType, val startMs: Long, val endMs: Long) {
    fun contains(positionMs: Long): Boolean = positionMs in startMs until endMs
}

/** One episode's segment lookup; [key] names it in the controller's cache. */
data class SkipSegmentRequest(
    val providerId: String,
    val imdbId: String,
    val season: Int,
    val episode: Int,
    val durationSeconds: Long,
    val key: String,
)

val IMDB_ID_REGEX = Regex("tt\\d+")

/**
 * Intro and credits segments of an episode, looked up by IMDb id from the provider that the
 * skip-segment provider preference names: "introdb" (IntroDB, `/segments`) or "theintrodb"
 * (TheIntroDB, `/v4/media`). Each provider's base address is a setting: the system property
 * `drasaza.skipSegments.<providerId>.baseUrl` replaces the public one, so runs and tests can use a
 * server on this machine.
 */
object TvSkipSegmentClients {
    private class Provider(val defaultBase: String, val path: String, val durationParam: Boolean)

    private val providers = mapOf(
        "introdb" to Provider("https://api.introdb.app", "segments", false),
        "theintrodb" to Provider("https://api.theintrodb.org", "v4/media", true),
    )

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    fun supports(providerId: String): Boolean = providerId in providers

    fun baseUrl(providerId: String): String? = providers[providerId]?.let {
        System.getProperty("drasaza.skipSegments.$providerId.baseUrl") ?: it.defaultBase
    }

    /** Blocking; throws on a network failure or a server error. A 404 means the episode has none. */
    fun fetch(providerId: String, imdbId: String, season: Int, episode: Int, durationSeconds: Long): TvSkipSegments {
        val provider = providers[providerId] ?: throw IllegalArgumentException("unknown provider $providerId")
        val url = "${baseUrl(providerId)!!.trimEnd('/')}/${provider.path}".toHttpUrl().newBuilder()
            .addQueryParameter("imdb_id", imdbId)
            .addQueryParameter("season", season.toString())
            .addQueryParameter("episode", episode.toString())
            .apply { if (provider.durationParam) addQueryParameter("duration_ms", (durationSeconds * 1000L).toString()) }
            .build()
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.code == 404) return TvSkipSegments.EMPTY
            if (!response.isSuccessful) throw IOException("$providerId answered HTTP ${response.code}")
            val json = JSONObject(response.body?.string().orEmpty())
            val durationMs = durationSeconds * 1000L
            return TvSkipSegments(
                intros = segments(json.opt("intro"), TvSkipSegmentType.INTRO, durationMs),
                outros = segments(json.opt("credits") ?: json.opt("outro"), TvSkipSegmentType.OUTRO, durationMs),
            )
        }
    }

    /** One segment object or a list of them; times in `start_ms`/`end_ms` or `start_sec`/`end_sec`. */
    private fun segments(value: Any?, type: TvSkipSegmentType, durationMs: Long): List<TvSkipSegment> {
        val entries = when (value) {
            is JSONObject -> listOf(value)
            is JSONArray -> (0 until value.length()).mapNotNull { value.optJSONObject(it) }
            else -> emptyList()
        }
        return entries.mapNotNull { entry ->
            // A missing start means the opening of the file, a missing end its end.
            val start = time(entry, "start") ?: 0L
            val end = time(entry, "end") ?: durationMs
            if (end > start && start >= 0L) TvSkipSegment(type, start, end) else null
        }
    }

    private fun time(entry: JSONObject, name: String): Long? = when {
        !entry.isNull("${name}_ms") -> entry.optLong("${name}_ms")
        !entry.isNull("${name}_sec") -> (entry.optDouble("${name}_sec") * 1000.0).toLong()
        else -> null
    }
}
