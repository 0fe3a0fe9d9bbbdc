/*
 * Flutter playlist entries arrive as maps, and fromMap turns each one into this immutable record:
 * numeric fields accept any Number, and empty strings become null. displayProgressPercent merges
 * the watched flag, the local position measured against the duration, and the tracker percent into
 * one value from 0 to 100, which bindPlaylistRow uses for its progress bar and watched mark.
 */
package com.drasaza.app.tv

/**
 * One playable entry of the player's playlist: a movie, an episode or a file of a collection.
 * A blank [url] still needs resolving through Flutter before it can play.
 */
data class PlaybackItem(
    val id: String,
    val title: String,
    val url: String,
    val index: Int = 0,
    val season: Int? = null,
    val episode: Int? = null,
    val sizeBytes: Long? = null,
    val provider: String? = null,
    val startPositionMs: Long = 0L,
    val addedAtMillis: Long = 0L,
    val artwork: String? = null,
    val description: String? = null,
    val rating: Double? = null,
    val originalUrl: String? = null,
    val sourceTitle: String? = null,
    val resumeId: String? = null,
    val resumePositionMs: Long = 0L,
    val positionMs: Long = 0L,
    val durationMs: Long? = null,
    val traktProgressPercent: Double? = null,
    val watched: Boolean = false,
    val allowLocalProgressDisplay: Boolean = true,
    val mimeType: String? = null,
    val audioUrl: String? = null,
    val hdVideoUrl: String? = null,
    val httpHeaders: Map<String, String> = emptyMap(),
) {
    /** "S01 E02" for an episode, "" otherwise. */
    fun seasonEpisodeLabel(): String =
        if (season != null && episode != null) "S%02d E%02d".format(season, episode) else ""

    /** Progress shown in lists: 100 when watched, else local progress when allowed, else the tracker's percent. */
    fun displayProgressPercent(): Int {
        if (watched) return 100
        val duration = durationMs ?: 0L
        // positionMs wins, and resumePositionMs is used only when positionMs is 0 or negative.
        val position = if (positionMs > 0L) positionMs else resumePositionMs
        // Local progress is null when the duration is unknown or zero, so there is no division by
        // zero; 30 min played of 120 min gives 25.0.
        val local = if (allowLocalProgressDisplay && duration > 0L && position > 0L) position * 100.0 / duration else null
        // Fallback order is local, then tracker, then 0; a tracker value of 130 is clamped to 100,
        // and toInt truncates, so 99.6 shows as 99.
        return (local ?: traktProgressPercent ?: 0.0).coerceIn(0.0, 100.0).toInt()
    }

    companion object {
        /** Parses one item of a Flutter playlist; throws [IllegalArgumentException] when title or url is missing. */
        fun fromMap(map: Map<String, Any?>): PlaybackItem {
            // Title and url must be strings or parsing fails; an empty url passes, since a blank
            // url marks an item still to be resolved.
            val title = map["title"] as? String ?: throw IllegalArgumentException("item has no title")
            val url = map["url"] as? String ?: throw IllegalArgumentException("item has no url")
            // Reading through Number accepts JSON ints, longs and doubles alike; a double is
            // truncated by toLong.
            fun long(key: String) = (map[key] as? Number)?.toLong()
            fun int(key: String) = (map[key] as? Number)?.toInt()
            // Empty strings become null, so later code only needs to test for null.
            fun string(key: String) = (map[key] as? String)?.takeIf { it.isNotEmpty() }
            val index = int("index") ?: 0
            // Without an id, the index is used as the id, e.g. index 3 gives "3"; ids of other
            // types are stringified. positionMs is not read from the map and stays 0. watched is
            // true only for a Boolean true, and allowLocalProgressDisplay stays true unless a
            // Boolean says otherwise.
            return PlaybackItem(
                id = map["id"]?.toString() ?: "$index",
                title = title,
                url = url,
                index = index,
                season = int("season"),
                episode = int("episode"),
                sizeBytes = long("sizeBytes"),
                provider = string("provider"),
                startPositionMs = long("startPositionMs") ?: 0L,
                addedAtMillis = long("addedAtMillis") ?: 0L,
                artwork = string("artwork"),
                description = string("description"),
                rating = (map["rating"] as? Number)?.toDouble(),
                originalUrl = string("originalUrl"),
                sourceTitle = string("sourceTitle"),
                resumeId = string("resumeId"),
                resumePositionMs = long("resumePositionMs") ?: 0L,
                durationMs = long("durationMs"),
                traktProgressPercent = (map["traktProgressPercent"] as? Number)?.toDouble(),
                watched = map["watched"] == true,
                allowLocalProgressDisplay = map["allowLocalProgressDisplay"] as? Boolean ?: true,
                mimeType = string("mimeType"),
                audioUrl = string("audioUrl"),
                hdVideoUrl = string("hdVideoUrl"),
                httpHeaders = ProtectedStreamHttp.headers(map["httpHeaders"]),
            )
        }
    }
}
