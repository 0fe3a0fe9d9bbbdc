package com.drasaza.app.tv

import org.json.JSONObject

/**
 * Captures player collection state for a manual source switch.
 */
data class ManualSourceSwitchSnapshot(
    val sourceIndex: Int,
    val itemIndex: Int,
    val contentType: String,
    val items: List<PlaybackItem>,
    val nextEpisodeMap: Map<Int, Int>,
    val prevEpisodeMap: Map<Int, Int>,
    val collectionGroups: List<JSONObject>?,
    val perItemImdbIds: Map<Int, String?>,
    val title: String?
)
