/*
 * Fetches one addon's subtitle list as JSON on the IO dispatcher and turns each usable entry into
 * a StremioSubtitle. The constructor keeps only enabled addons that list the "subtitles" resource,
 * but fetchSubtitlesForAddon fetches from whatever addon it is given. All fetches share one OkHttp
 * client, which allows 15 seconds to connect and 20 to read.
 */
package com.drasaza.app.subtitle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Subtitles for a title from the installed addons that serve the "subtitles" resource. */
class StremioSubtitleService(addons: List<StremioAddon>) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    val subtitleAddons: List<StremioAddon> = addons.filter { it.enabled && "subtitles" in it.resources }

    /**
     * One addon's subtitles: its `subtitles/{type}/{id}.json` resource, the id being
     * `imdbId:season:episode` for a series episode. Throws when the addon can't be reached or
     * answers with an error.
     */
    suspend fun fetchSubtitlesForAddon(
        addon: StremioAddon,
        type: String,
        imdbId: String,
        season: Int?,
        episode: Int?,
    ): List<StremioSubtitle> = withContext(Dispatchers.IO) {
        // Both season and episode must be set, for example tt1, 2 and 5 give "tt1:2:5"; if either
        // is null the bare IMDb id is used, as for a movie.
        val id = if (season != null && episode != null) "$imdbId:$season:$episode" else imdbId
        // Dropping "/manifest.json" and any trailing slashes leaves the addon's base, so the
        // resource path below joins on with exactly one slash.
        val base = addon.transportUrl.removeSuffix("/manifest.json").trimEnd('/')
        // URLEncoder turns the colons into %3A, so "tt1:2:5" goes out as "tt1%3A2%3A5".
        val url = "$base/subtitles/$type/${URLEncoder.encode(id, "UTF-8")}.json"
        val body = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            // A missing body becomes an empty string, and JSONObject then throws on it, just as it
            // does on any body that is not a JSON object.
            response.body?.string().orEmpty()
        }
        // A reply with no "subtitles" array is an empty result, not an error.
        val list = JSONObject(body).optJSONArray("subtitles") ?: return@withContext emptyList()
        (0 until list.length()).mapNotNull { i ->
            val entry = list.optJSONObject(i) ?: return@mapNotNull null
            // Entries that are not objects or have no url are dropped.
            val subtitleUrl = entry.optString("url").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val lang = entry.optString("lang")
            val label = entry.optString("label").takeIf { it.isNotEmpty() }
            // The language tag is named in English, for example "en" gives "English"; an empty
            // lang gives no name.
            val languageName = lang.takeIf { it.isNotEmpty() }?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH) }
            // The display name is the label, else the English language name, else the raw lang,
            // else "Subtitle".
            StremioSubtitle(
                url = subtitleUrl,
                displayName = label ?: languageName?.takeIf { it.isNotEmpty() } ?: lang.ifEmpty { "Subtitle" },
                source = addon.name,
                lang = lang,
                label = label,
                addonId = addon.id,
            )
        }
    }
}
