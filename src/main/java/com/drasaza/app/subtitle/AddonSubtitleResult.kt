package com.drasaza.app.subtitle

/** One addon's subtitle fetch for the current title. */
data class AddonSubtitleResult(
    val addon: StremioAddon,
    val status: AddonSubtitleStatus,
    val subtitles: List<StremioSubtitle> = emptyList(),
    val error: String? = null,
)
