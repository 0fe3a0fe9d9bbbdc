/*
 * Holds one subtitle catalog entry and formats it as a title with an optional year and a detail
 * line of kind, source and ID joined by " · ".
 */
package com.drasaza.app.tv

data class SubtitleCatalogResult(
    val imdbId: String,
    val type: String,
    val name: String,
    val year: String?,
    val source: String?,
) {
    fun titleLine(): String {
        val y = year
        return if (y.isNullOrEmpty()) name else "$name ($y)"
    }

    fun detailLine(): String {
        // Any type other than "series" is labelled "Movie".
        val parts = arrayListOf(if (type == "series") "Series" else "Movie")
        // An empty source is skipped, so the line reads, e.g., "Movie · tt123".
        source?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        parts.add(imdbId)
        return parts.joinToString(" · ")
    }
}
