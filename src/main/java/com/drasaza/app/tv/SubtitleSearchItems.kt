package com.drasaza.app.tv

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
