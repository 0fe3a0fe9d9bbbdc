package com.drasaza.app.tv

/**
 * One IPTV channel, movie or episode of the playing list or of the guide. The constructor's first
 * ten parameters keep the positional order that [TvIptvStartOverController] builds a replay with.
 * The body fields hold the row state and the now/next EPG that [TvIptvGuideChromeController] fetches.
 */
data class IptvChannelEntry(
    var index: Int,
    val channelNumber: Int?,
    val name: String,
    val url: String,
    val logoUrl: String?,
    val group: String?,
    val isLive: Boolean,
    val isSeries: Boolean,
    var resumePositionMs: Long,
    val httpHeaders: Map<String, String>,
    val contentType: String = if (isLive) "live" else "vod",
    val duration: Int = -1,
    val sourceId: String? = null,
    val sourceName: String? = null,
    var isFavorite: Boolean = false,
    val seriesId: String? = null,
    val seriesName: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val hasNextEpisode: Boolean? = null,
    /** The provider's catch-up flag: "1" archive on, "0" archive off. */
    val tvArchive: String? = null,
    /** Catch-up depth in days. */
    val tvArchiveDuration: Int? = null,
) {
    /** The entry that is playing. */
    var isCurrent = false

    var epgLoading = false
    var epgLoaded = false
    var epgCatchupMetadataLoaded = false
    var epgNowHasArchive = false
    var epgNowTitle: String? = null
    var epgNextTitle: String? = null
    var epgNowStartMs = 0L
    var epgNowStopMs = 0L
    var epgNextStartMs = 0L

    /** The title shown for the entry: a live channel's number before its name. */
    val displayName: String
        get() = if (isLive && channelNumber != null) "$channelNumber  $name" else name
}

/** A guide row that stands for a whole series: opening it lists the series' episodes. */
fun isIptvSeriesSentinel(entry: IptvChannelEntry): Boolean = entry.contentType == "series"
