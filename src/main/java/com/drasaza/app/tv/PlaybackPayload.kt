package com.drasaza.app.tv

import org.json.JSONObject

/** What the player was started with: the playlist and the show context around it. */
class PlaybackPayload(
    val items: MutableList<PlaybackItem>,
    var contentType: String = "",
    var title: String? = null,
    var subtitle: String? = null,
    var imdbId: String? = null,
    val guideEpisodes: MutableList<GuideEpisode> = mutableListOf(),
    var nextEpisodeMap: Map<Int, Int> = emptyMap(),
    var prevEpisodeMap: Map<Int, Int> = emptyMap(),
    var collectionGroups: List<JSONObject>? = null,
    val perItemImdbIds: MutableMap<Int, String?> = mutableMapOf(),
    val episodeCompletionThreshold: Int = 80,
    val movieCompletionThreshold: Int = 80,
    val localCompletionTracking: Boolean = false,
    var startAtPercent: Double = 0.0,
)

/** An episode of the show's guide, which may lie outside the playlist. */
data class GuideEpisode(
    val season: Int,
    val episode: Int,
    val title: String? = null,
    val artwork: String? = null,
    val description: String? = null,
    val rating: Double? = null,
    val runtimeMinutes: Int? = null,
    val resumePositionMs: Long? = null,
    val durationMs: Long? = null,
    val trackerProgressPercent: Double? = null,
    val watched: Boolean = false,
    val shuffleEligible: Boolean = true,
)

data class SeasonEpisode(val season: Int, val episode: Int)

/** Movie files that belong together, by their playlist indices. */
data class CollectionGroup(val name: String, val fileIndices: List<Int>)
