/*
 * Turns JSON arrays and decoded map lists into IPTV channel, source, list and string entries. Both
 * channel parsers clean each item the same way: empty strings and out-of-range numbers become
 * null, and a User-Agent header key in any letter case is rewritten as "User-Agent". They then
 * hand the fields to iptvChannelEntry, which settles the content type and live flag. The JSONArray
 * channel parser keeps one entry per array slot, while the List parser skips unusable items; in
 * both, an entry's index is its position in the input. The source, list and string parsers treat a
 * null array as empty and drop entries whose id or value is empty.
 */
package com.drasaza.app.tv

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the entry with isSeries always false and isLive taken from the resolved type. For
 * example, an empty type with duration -1 gives "live" and isLive true, an empty type with
 * duration 5400 gives "vod", and an explicit "live" is kept whatever the duration.
 */
fun iptvChannelEntry(
    playIndex: Int,
    channelNumber: Int?,
    name: String,
    url: String,
    logoUrl: String?,
    group: String?,
    contentType: String,
    duration: Int,
    sourceId: String?,
    sourceName: String?,
    isFavorite: Boolean,
    seriesId: String?,
    seriesName: String?,
    season: Int?,
    episode: Int?,
    hasNextEpisode: Boolean?,
    tvArchive: String?,
    tvArchiveDuration: Int?,
    resumePositionMs: Long,
    httpHeaders: Map<String, String>,
): IptvChannelEntry {
    // Without an explicit content type, a missing duration (-1) means a live channel.
    val resolvedContentType = contentType.ifEmpty { if (duration == -1) "live" else "vod" }
    return IptvChannelEntry(
        index = playIndex,
        channelNumber = channelNumber,
        name = name,
        url = url,
        logoUrl = logoUrl,
        group = group,
        isLive = resolvedContentType == "live",
        isSeries = false,
        httpHeaders = httpHeaders,
        contentType = resolvedContentType,
        duration = duration,
        sourceId = sourceId,
        sourceName = sourceName,
        isFavorite = isFavorite,
        seriesId = seriesId,
        seriesName = seriesName,
        season = season,
        episode = episode,
        hasNextEpisode = hasNextEpisode,
        tvArchive = tvArchive,
        tvArchiveDuration = tvArchiveDuration,
        resumePositionMs = resumePositionMs,
    )
}

/**
 * A slot that is not an object becomes an empty JSONObject, so it still yields an entry with empty
 * name and url. The result therefore always has array.length() entries, each indexed by its slot.
 */
internal fun parseIptvChannels(array: JSONArray): List<IptvChannelEntry> {
    return (0 until array.length()).map { index ->
        val item = array.optJSONObject(index) ?: JSONObject()
        // Empty header values are skipped. If the object holds both "user-agent" and "User-Agent",
        // whichever the key iterator reaches last wins, because both are put under the same key.
        val headers = item.optJSONObject("httpHeaders")?.let { hdrs ->
            buildMap {
                hdrs.keys().forEach { key ->
                    val value = hdrs.optString(key).takeIf { it.isNotEmpty() } ?: return@forEach
                    val k = if (key.equals("User-Agent", ignoreCase = true)) "User-Agent" else key
                    put(k, value)
                }
            }
        } ?: emptyMap()
        // Zero or negative channelNumber and tvArchiveDuration become null, while season and
        // episode keep 0 and only negatives become null. hasNextEpisode is null only when the key
        // is absent. The -1 duration default is what lets iptvChannelEntry infer a live channel.
        iptvChannelEntry(
            playIndex = index,
            channelNumber = item.optInt("channelNumber", 0).takeIf { it > 0 },
            name = item.optString("name"),
            url = item.optString("url"),
            logoUrl = item.optString("logoUrl").takeIf { it.isNotEmpty() },
            group = item.optString("group").takeIf { it.isNotEmpty() },
            contentType = item.optString("contentType"),
            duration = item.optInt("duration", -1),
            sourceId = item.optString("sourceId").takeIf { it.isNotEmpty() },
            sourceName = item.optString("sourceName").takeIf { it.isNotEmpty() },
            isFavorite = item.optBoolean("isFavorite"),
            seriesId = item.optString("seriesId").takeIf { it.isNotEmpty() },
            seriesName = item.optString("seriesName").takeIf { it.isNotEmpty() },
            season = item.optInt("season", -1).takeIf { it >= 0 },
            episode = item.optInt("episode", -1).takeIf { it >= 0 },
            hasNextEpisode = if (item.has("hasNextEpisode")) item.optBoolean("hasNextEpisode") else null,
            tvArchive = item.optString("tvArchive").takeIf { it.isNotEmpty() },
            tvArchiveDuration = item.optInt("tvArchiveDuration", 0).takeIf { it > 0 },
            resumePositionMs = item.optLong("resumePositionMs", 0),
            httpHeaders = headers,
        )
    }
}

/**
 * A missing or empty name falls back to "IPTV". connectionResourceRevision is null only when the
 * key is absent; a present key is read with optLong.
 */
internal fun parseIptvSources(array: JSONArray?): List<IptvSourceEntry> {
    val parsed = if (array == null) {
        listOf<IptvSourceEntry>()
    } else {
            (0 until array.length()).map { index ->
                val item = array.optJSONObject(index) ?: JSONObject()
                IptvSourceEntry(
                    id = item.optString("id"),
                    name = item.optString("name").ifEmpty { "IPTV" },
                    isFavorites = item.optBoolean("isFavorites"),
                    isContinue = item.optBoolean("isContinue"),
                    isXtream = item.optBoolean("isXtream"),
                    isList = item.optBoolean("isList"),
                    listId = item.optString("listId").takeIf { it.isNotEmpty() },
                    connectionResourceId = item.optString("connectionResourceId").takeIf { it.isNotEmpty() },
                    connectionResourceRevision = if (item.has("connectionResourceRevision")) {
                        item.optLong("connectionResourceRevision")
                    } else {
                        null
                    },
                )
            }
    }
    // Sources with an empty id are dropped, as are any flagged isContinue, even if otherwise
    // complete.
    return parsed.filter { source -> source.id.isNotEmpty() && !source.isContinue }
}

/**
 * Works like parseIptvSources, with "List" as the fallback name and no flag-based filtering.
 */
internal fun parseIptvLists(array: JSONArray?): List<IptvListEntry> {
    val parsed = if (array == null) {
        listOf<IptvListEntry>()
    } else {
        (0 until array.length()).map { index ->
            val item = array.optJSONObject(index) ?: JSONObject()
            IptvListEntry(
                id = item.optString("id"),
                name = item.optString("name").ifEmpty { "List" },
                isBuiltin = item.optBoolean("isBuiltin"),
            )
        }
    }
    return parsed.filter { it.id.isNotEmpty() }
}

internal fun parseStringList(array: JSONArray?): List<String> {
    val parsed = if (array == null) {
        listOf<String>()
    } else {
        (0 until array.length()).map { array.optString(it) }
    }
    // Drops empty strings, so missing slots do not appear in the result.
    return parsed.filter { it.isNotEmpty() }
}

/**
 * Unlike the JSONArray variant, this one skips items instead of filling defaults. playIndex still
 * uses the raw position, so input [A, bad, C] yields entries indexed 0 and 2.
 */
internal fun parseIptvChannels(raw: List<Any?>): List<IptvChannelEntry> =
    buildList {
        raw.forEachIndexed { index, value ->
            val map = value as? Map<String, Any?> ?: return@forEachIndexed
            val headersMap = map["httpHeaders"] as? Map<*, *>
            // Non-String keys and null or empty values are dropped. Other values are stringified
            // with toString, so a numeric 5 becomes "5".
            val headers = headersMap?.entries?.mapNotNull { (k, v) ->
                val key = k as? String ?: return@mapNotNull null
                val rawValue = v?.toString()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                val normalizedKey = if (key.equals("User-Agent", ignoreCase = true)) {
                    "User-Agent"
                } else {
                    key
                }
                normalizedKey to rawValue
            }?.toMap() ?: emptyMap()
            val channel = iptvChannelEntry(
                playIndex = index,
                channelNumber = (map["channelNumber"] as? Number)?.toInt()?.takeIf { it > 0 },
                name = map["name"] as? String ?: return@forEachIndexed,
                url = map["url"] as? String ?: return@forEachIndexed,
                logoUrl = (map["logoUrl"] as? String)?.takeIf { it.isNotEmpty() },
                group = (map["group"] as? String)?.takeIf { it.isNotEmpty() },
                contentType = map["contentType"] as? String ?: "",
                duration = (map["duration"] as? Number)?.toInt() ?: -1,
                sourceId = (map["sourceId"] as? String)?.takeIf { it.isNotEmpty() },
                sourceName = (map["sourceName"] as? String)?.takeIf { it.isNotEmpty() },
                isFavorite = map["isFavorite"] == true,
                seriesId = (map["seriesId"] as? String)?.takeIf { it.isNotEmpty() },
                seriesName = (map["seriesName"] as? String)?.takeIf { it.isNotEmpty() },
                season = (map["season"] as? Number)?.toInt()?.takeIf { it >= 0 },
                episode = (map["episode"] as? Number)?.toInt()?.takeIf { it >= 0 },
                hasNextEpisode = map["hasNextEpisode"] as? Boolean,
                tvArchive = (map["tvArchive"] as? String)?.takeIf { it.isNotEmpty() },
                tvArchiveDuration = (map["tvArchiveDuration"] as? Number)?.toInt()?.takeIf { it > 0 },
                resumePositionMs = (map["resumePositionMs"] as? Number)?.toLong() ?: 0L,
                httpHeaders = headers,
            )
            // Reached only when both name and url were Strings.
            add(channel)
        }
    }
