package com.drasaza.app.tv

/** One playable stream that a Stremio channel resolved to, with its source label. */
data class IptvStremioCandidate(val url: String, val label: String)
