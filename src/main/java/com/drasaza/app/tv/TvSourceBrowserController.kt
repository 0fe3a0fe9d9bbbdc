package com.drasaza.app.tv

/**
 * Visible si el tipo es "torrent", si falta temporada o episodio, o si la URL no termina en
 * ":temporada:episodio". Si la URL lleva ese sufijo, ambos números tienen que coincidir con los pedidos.
 */
fun sourceVisibleForEpisode(
    streamType: String,
    url: String?,
    season: Int?,
    episode: Int?,
): Boolean {
    if (streamType == "torrent" || season == null || episode == null) return true
    val marker = Regex(":(\\d+):(\\d+)$").find(url ?: "") ?: return true
    return marker.groupValues[1].toIntOrNull() == season &&
        marker.groupValues[2].toIntOrNull() == episode
}
