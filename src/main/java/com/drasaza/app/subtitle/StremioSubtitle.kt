package com.drasaza.app.subtitle

/** One subtitle file an addon offers for a title. */
data class StremioSubtitle(
    val url: String,
    val displayName: String,
    val source: String,
    val lang: String,
    val label: String?,
    val addonId: String?,
)
