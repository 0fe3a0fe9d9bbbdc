package com.drasaza.app.tv

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import java.util.Locale

// Prefix that marks externally-supplied subtitle tracks in player UIs.
const val EXTERNAL_SUBTITLE_PREFIX = "⬇"

private const val SEARCH_SUBTITLE_LABEL = "Search Movie/Show Subtitles"

fun buildAudioTrackLabel(format: androidx.media3.common.Format): String {
    val language = format.language ?: C.LANGUAGE_UNDETERMINED
    val rawContainerLabel = format.label
    val channels = format.channelCount.takeIf { it != Format.NO_VALUE }?.let { "${it}ch" }.orEmpty()
    val bitrateKbps = format.bitrate.takeIf { it != Format.NO_VALUE }?.let { "${it / 1000}kbps" }.orEmpty()

    val parts = buildList {
        if (!rawContainerLabel.isNullOrEmpty()) {
            // Trust the media-provided label completely - no parsing
            add(rawContainerLabel)
        } else {
            // Fall back to language tag only when no label is available
            add(language.uppercase(Locale.getDefault()))
        }
        if (channels.isNotEmpty()) add(channels)
        if (bitrateKbps.isNotEmpty()) add(bitrateKbps)
    }
    return parts.joinToString(separator = " · ")
}

fun buildSubtitleTrackLabel(format: androidx.media3.common.Format): String {
    val language = format.language ?: C.LANGUAGE_UNDETERMINED
    val rawLabel = format.label

    if (!rawLabel.isNullOrEmpty()) {
        // Trust the media-provided label completely - no parsing
        return "$rawLabel ($language)"
    }

    // Fall back to language tag only when no label is available
    return language.uppercase(Locale.getDefault())
}

/**
 * Check if an option is an external subtitle (has download arrow prefix)
 */
fun isExternalSubtitleOption(label: String): Boolean {
    return label.startsWith(EXTERNAL_SUBTITLE_PREFIX)
}

/**
 * Check if an option is a "Search Movie/Show Subtitles" option
 */
fun isSearchSubtitleOption(label: String): Boolean {
    return label == SEARCH_SUBTITLE_LABEL
}

fun isLoadingSubtitleOption(label: String): Boolean {
    return label.startsWith("⏳")
}

fun String.isSideRenderableSubtitle(): Boolean {
    val path = substringBefore("?").lowercase(Locale.ROOT)
    return !path.endsWith(".ttml") && !path.endsWith(".dfxp")
}

fun languageOfOverride(override: TrackSelectionOverride?): String? {
    if (override == null) return null
    val trackIndex = override.trackIndices.firstOrNull() ?: return null
    return try {
        override.mediaTrackGroup.getFormat(trackIndex).language
    } catch (_: Exception) {
        null
    }
}
