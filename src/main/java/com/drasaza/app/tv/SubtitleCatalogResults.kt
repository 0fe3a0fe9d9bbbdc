package com.drasaza.app.tv

import java.util.Locale

/** The Flutter catalog search's answer (a list of maps with the [SubtitleCatalogResult] fields); entries without an IMDb id are dropped. */
fun parseSubtitleCatalogResults(result: Any?): List<SubtitleCatalogResult> =
    (result as? List<*>).orEmpty().mapNotNull { entry ->
        val map = entry as? Map<*, *> ?: return@mapNotNull null
        fun text(key: String) = map[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        val imdbId = text("imdbId") ?: return@mapNotNull null
        SubtitleCatalogResult(
            imdbId = imdbId,
            type = text("type") ?: "movie",
            name = text("name") ?: imdbId,
            year = text("year"),
            source = text("source"),
        )
    }

/** The label a manually chosen title is shown under: "Name (year)", with "S01E02" for an episode. */
fun buildManualSubtitleDisplayLabel(result: SubtitleCatalogResult, type: String, season: Int?, episode: Int?): String? {
    val title = result.titleLine().trim().takeIf { it.isNotEmpty() } ?: return null
    return if (type == "series" && season != null && episode != null) {
        String.format(Locale.US, "%s S%02dE%02d", title, season, episode)
    } else title
}
