/*
 * One row of the Sources side panel, built by TvSourceBrowserController from a StremioSource; its
 * index tells which row is the playing source.
 */
package com.drasaza.app.tv

/**
 * Unset defaults come from other fields: badgeName takes title, and transport is "directUrl" when
 * direct is true, else "torrent".
 */
data class TvSourceBrowserEntry(
    val index: Int,
    val title: String,
    val source: String?,
    val quality: String,
    val size: String?,
    val seeders: Int,
    val direct: Boolean,
    val seasonPack: Boolean,
    val badgeName: String = title,
    val badgeDescription: String? = null,
    val description: String? = null,
    val originalText: Boolean = false,
    val transport: String = if (direct) "directUrl" else "torrent",
    val addonName: String? = null,
    val addonLogo: String? = null,
)
