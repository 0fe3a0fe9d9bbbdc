package com.drasaza.app.tv

/**
 * One Stremio TV channel of the guide: what it plays now and next, and the guide's marks on it
 * (current, switching, guide data loaded or loading).
 */
class StremioTvGuideChannel(
    val id: String,
    val name: String,
    val number: Int,
    val type: String,
    val isFavorite: Boolean,
    var isCurrent: Boolean,
    var nowPlayingTitle: String?,
    var nowPlayingPoster: String?,
    var nowPlayingYear: String?,
    var nowPlayingRating: Double?,
    var nowPlayingSlotEndMs: Long,
    var nowPlayingProgress: Float,
    var nextUpTitle: String?,
    var nextUpPoster: String?,
    var nextUpYear: String?,
    var nextUpRating: Double?,
    var hasGuideData: Boolean,
    var isLoadingGuideData: Boolean,
) {
    var isSwitchingChannel = false

    /**
     * Takes the channel's guide data from a reply map: its `nowPlaying` and `nextUp` maps (title,
     * poster, year, rating; now also slotEndMs and progress), as the guide data and playback replies
     * carry them. A reply without either keeps what the channel shows.
     */
    fun updateStremioTvGuideChannelData(result: Map<*, *>) {
        val now = result["nowPlaying"] as? Map<*, *>
        val next = result["nextUp"] as? Map<*, *>
        if (now != null) {
            nowPlayingTitle = now["title"] as? String
            nowPlayingPoster = (now["poster"] as? String)?.takeIf { it.isNotEmpty() }
            nowPlayingYear = now["year"]?.toString()?.takeIf { it.isNotEmpty() }
            nowPlayingRating = (now["rating"] as? Number)?.toDouble()
            nowPlayingSlotEndMs = (now["slotEndMs"] as? Number)?.toLong() ?: 0L
            nowPlayingProgress = (now["progress"] as? Number)?.toFloat() ?: 0f
        }
        if (next != null) {
            nextUpTitle = next["title"] as? String
            nextUpPoster = (next["poster"] as? String)?.takeIf { it.isNotEmpty() }
            nextUpYear = next["year"]?.toString()?.takeIf { it.isNotEmpty() }
            nextUpRating = (next["rating"] as? Number)?.toDouble()
        }
        if (now != null || next != null) {
            hasGuideData = true
            isLoadingGuideData = false
        }
    }
}

/** "Title (year) · ★ rating" of what [channel] plays now; empty when that is unknown. */
fun buildNowPlayingText(channel: StremioTvGuideChannel): CharSequence {
    val title = channel.nowPlayingTitle?.takeIf { it.isNotBlank() } ?: return ""
    return buildString {
        append(title)
        channel.nowPlayingYear?.let { append(" ($it)") }
        channel.nowPlayingRating?.let { append(" · ★ %.1f".format(it)) }
    }
}
