/*
 * Turns one stream entry, given as a JSONObject or an untyped map, into an immutable source record
 * and derives the labels the TV interface shows from it. Both factories follow the same rules:
 * empty or missing strings become null, streamType defaults to "torrent", numbers default to zero,
 * and quality comes from the name. After construction, the computed properties only read fields,
 * and failureKey turns the record into a list key through startupFailureKey.
 */
package com.drasaza.app.tv

import org.json.JSONObject

data class StremioSource(
        val index: Int,
        val name: String,
        val infohash: String,
        val directUrl: String?,
        val httpHeaders: Map<String, String> = emptyMap(),
        val streamType: String,
        val sizeBytes: Long,
        val seeders: Int,
        val source: String?,
        val addonId: String? = null,
        val quality: String,
        val coverageType: String? = null,
        val badgeDescription: String? = null,
        val videoId: String? = null,
        val addonPresentation: AddonPresentation? = null,
        val addonDisplayName: String? = null,
        val addonLogo: String? = null,
        val hasRealInfoHash: Boolean = true,
        val addonKey: String? = null,
) {
    /**
     * The addon part of the key falls back from addonKey to addonId to source. The infohash is
     * passed as null when hasRealInfoHash is false, so only real hashes become part of the key.
     */
    fun failureKey(reason: String = ""): List<Any?> = startupFailureKey(
            addonKey = addonKey ?: addonId ?: source,
            title = name,
            sizeBytes = sizeBytes,
            streamType = streamType,
            reason = reason,
            videoId = videoId,
            infohash = infohash.takeIf { hasRealInfoHash },
            directUrl = directUrl,
    )

    companion object {
        // optString with an empty default plus takeIf maps both absent and empty fields to null.
        // badgeDescription receives empty strings for missing fields, while addonPresentation
        // receives nullableString results.
        fun fromJson(obj: JSONObject, index: Int): StremioSource {
            val name = obj.optString("name", "")
            return StremioSource(
                    index = index,
                    name = name,
                    infohash = obj.optString("infohash", ""),
                    hasRealInfoHash = obj.optBoolean("has_real_infohash", true),
                    addonKey = obj.optString("stremio_addon_key").takeIf { it.isNotEmpty() },
                    directUrl = obj.optString("direct_url").takeIf { it.isNotEmpty() },
                    httpHeaders = ProtectedStreamHttp.headers(obj.opt("http_headers")),
                    streamType = obj.optString("stream_type", "torrent"),
                    sizeBytes = obj.optLong("size_bytes", 0),
                    seeders = obj.optInt("seeders", 0),
                    source = obj.optString("source").takeIf { it.isNotEmpty() },
                    addonId = obj.optString("stremio_addon_id").takeIf { it.isNotEmpty() },
                    quality = parseQuality(name),
                    coverageType = obj.optString("coverage_type").takeIf { it.isNotEmpty() },
                    badgeDescription = sourceBadgeDescription(
                            streamLabel = obj.optString("stream_label"),
                            streamDescription = obj.optString("stream_description"),
                    ),
                    videoId = obj.optString("stremio_video_id").takeIf { it.isNotEmpty() },
                    addonPresentation = sourceAddonPresentation(
                            streamLabel = obj.nullableString("stream_label"),
                            streamOriginalTitle = obj.nullableString("stream_original_title"),
                            streamDescription = obj.nullableString("stream_description"),
                    ),
                    addonDisplayName = obj.nullableString("addon_display_name"),
                    addonLogo = obj.nullableString("addon_logo"),
            )
        }

        // A value of the wrong type fails the safe cast and is treated as absent. Any Number
        // subtype is accepted for size and seeders and converted with toLong or toInt.
        fun fromMap(map: Map<*, *>, index: Int): StremioSource {
            val name = map["name"] as? String ?: ""
            return StremioSource(
                    index = index,
                    name = name,
                    infohash = map["infohash"] as? String ?: "",
                    hasRealInfoHash = map["has_real_infohash"] as? Boolean ?: true,
                    addonKey = (map["stremio_addon_key"] as? String)?.takeIf { it.isNotEmpty() },
                    directUrl = (map["direct_url"] as? String)?.takeIf { it.isNotEmpty() },
                    httpHeaders = ProtectedStreamHttp.headers(map["http_headers"]),
                    streamType = map["stream_type"] as? String ?: "torrent",
                    sizeBytes = (map["size_bytes"] as? Number)?.toLong() ?: 0L,
                    seeders = (map["seeders"] as? Number)?.toInt() ?: 0,
                    source = (map["source"] as? String)?.takeIf { it.isNotEmpty() },
                    addonId = (map["stremio_addon_id"] as? String)?.takeIf { it.isNotEmpty() },
                    quality = parseQuality(name),
                    coverageType = (map["coverage_type"] as? String)?.takeIf { it.isNotEmpty() },
                    badgeDescription = sourceBadgeDescription(
                            streamLabel = map["stream_label"] as? String,
                            streamDescription = map["stream_description"] as? String,
                    ),
                    videoId = map["stremio_video_id"] as? String,
                    addonPresentation = sourceAddonPresentation(
                            streamLabel = map["stream_label"] as? String,
                            streamOriginalTitle = map["stream_original_title"] as? String,
                            streamDescription = map["stream_description"] as? String,
                    ),
                    addonDisplayName = map["addon_display_name"] as? String,
                    addonLogo = map["addon_logo"] as? String,
            )
        }

        // Falls back to "HD" whenever the parser finds no badge in the name.
        fun parseQuality(name: String): String = SourceQualityParser.badge(name) ?: "HD"
    }

    // Uses the first line unless it only repeats the source or is short next to the rest.
    val displayTitle: String
        get() {
            val newlineIdx = name.indexOf('\n')
            // A name with no newline, or one that starts with a newline, is returned whole.
            if (newlineIdx <= 0) return name

            val raw = name.substring(0, newlineIdx).trim()
            val sub = name.substring(newlineIdx + 1).trim()
            // For "Movie 1080p\n", the remainder is blank, so "Movie 1080p" is returned.
            if (sub.isEmpty()) return raw

            // For "Torrentio\n4K\nfile.mkv" with source "torrentio", the first line matches the
            // source, so the check fails.
            if (!raw.equals(source, ignoreCase = true)
                    && (raw.length >= 20 || sub.length <= raw.length)) {
                return raw
            }

            // Continuing that example, the result is "file.mkv", the last line of the remainder.
            return sub.split('\n').last().trim()
        }

    val formattedSize: String?
        get() {
            // Zero or negative sizes produce no label.
            if (sizeBytes <= 0) return null
            val gb = sizeBytes / (1024.0 * 1024 * 1024)
            val mb = sizeBytes / (1024.0 * 1024)
            // Binary units are used: 1610612736 bytes gives "1.5 GB" and 524288000 gives "500 MB".
            // format uses the default locale, so the decimal separator can vary.
            return if (gb >= 1) "%.1f GB".format(gb) else "%.0f MB".format(mb)
        }

    val isDirectStream: Boolean
        get() = streamType == "directUrl"

    val isSeasonPack: Boolean
        get() = coverageType == "seasonPack"
                || coverageType == "multiSeasonPack"
                || coverageType == "completeSeries"
}
