package com.drasaza.app.tv

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Tracks
import com.drasaza.app.util.LanguageMapper

/** One embedded text track as the automatic choice sees it. */
data class EmbeddedSubtitleCandidate(
    val supported: Boolean,
    val selected: Boolean,
    val languageMatches: Boolean,
    val isDefault: Boolean,
    val undeclaredHlsCaption: Boolean,
    val forced: Boolean,
)

/** What the automatic subtitle choice decided. */
sealed class SubtitleAutoSelection {
    /** Text off. */
    object Off : SubtitleAutoSelection()

    /** Not yet: the tracks are not ready, or a source ranked higher is still loading. */
    object Wait : SubtitleAutoSelection()

    /** The user chose (or automatic choice is suppressed): leave it. */
    object Keep : SubtitleAutoSelection()

    /** An addon subtitle is already chosen: leave it. */
    object Addon : SubtitleAutoSelection()

    /** Select the embedded track at [index] of the candidates. */
    data class Embedded(val index: Int) : SubtitleAutoSelection()

    /** Load subtitle [index] of the addon whose priority id is [addonId]. */
    data class AddonTrack(val addonId: String, val index: Int) : SubtitleAutoSelection()
}

/** The priority id that stands for the stream's own (embedded) subtitles in the source priority. */
const val EMBEDDED_SUBTITLE_SOURCE = "embedded"

/**
 * The automatic subtitle choice. A user's pick, a suppressed choice or a chosen addon subtitle
 * stay; "off" or audio the user understands (foreign-audio-only) turn text off; until the tracks
 * are ready nothing is decided. With forced-only, only a forced embedded track in the language
 * is taken. Otherwise the sources are tried in [sourcePriority] order (embedded first unless
 * ranked, unranked addons after ranked ones): an embedded track in the language (not an
 * undeclared HLS caption), or an addon's first preferred subtitle; a loading source ranked
 * higher makes the choice wait. Nothing found: wait while addons are still being declared,
 * else off.
 */
fun chooseAutomaticSubtitle(
    stateGatePassed: Boolean,
    preferredLanguage: String?,
    userSelectedSubtitle: Boolean,
    autoSelectSuppressed: Boolean,
    externalSubtitleSelected: Boolean,
    embedded: List<EmbeddedSubtitleCandidate>,
    sourcePriority: List<String>,
    addons: List<AddonSubtitleCandidate>,
    declarationSettled: Boolean,
    foreignAudioPolicyAllows: Boolean,
    forcedOnly: Boolean,
): SubtitleAutoSelection {
    if (userSelectedSubtitle || autoSelectSuppressed) return SubtitleAutoSelection.Keep
    if (externalSubtitleSelected) return SubtitleAutoSelection.Addon
    if (preferredLanguage.equals("off", ignoreCase = true) || !foreignAudioPolicyAllows) return SubtitleAutoSelection.Off
    if (!stateGatePassed) return SubtitleAutoSelection.Wait

    fun embeddedPick(accept: (EmbeddedSubtitleCandidate) -> Boolean): Int? {
        val usable = embedded.indices.filter { embedded[it].supported && !embedded[it].undeclaredHlsCaption && accept(embedded[it]) }
        return usable.firstOrNull { embedded[it].selected } ?: usable.firstOrNull { embedded[it].isDefault } ?: usable.firstOrNull()
    }
    if (forcedOnly) {
        return embeddedPick { it.forced && it.languageMatches }?.let { SubtitleAutoSelection.Embedded(it) }
            ?: SubtitleAutoSelection.Off
    }

    val sources = listOf(EMBEDDED_SUBTITLE_SOURCE) + addons.map { it.addonId }
    val ranked = sources.sortedBy { id -> sourcePriority.indexOf(id).let { if (it < 0) Int.MAX_VALUE else it } }
    for (source in ranked) {
        if (source == EMBEDDED_SUBTITLE_SOURCE) {
            embeddedPick { it.languageMatches }?.let { return SubtitleAutoSelection.Embedded(it) }
            continue
        }
        val addon = addons.first { it.addonId == source }
        if (addon.loading) return SubtitleAutoSelection.Wait
        addon.preferredIndices.firstOrNull()?.let { return SubtitleAutoSelection.AddonTrack(addon.addonId, it) }
    }
    return if (declarationSettled) SubtitleAutoSelection.Off else SubtitleAutoSelection.Wait
}

/** With foreign-audio-only subtitles, automatic subtitles only when the audio is not in the user's audio language (default English). */
fun audioAllowsAutomaticSubtitles(onlyForeign: Boolean, prefAudioLang: String?, selectedAudioLang: String?): Boolean {
    if (!onlyForeign) return true
    if (selectedAudioLang.isNullOrEmpty() || selectedAudioLang == C.LANGUAGE_UNDETERMINED) return false
    return !LanguageMapper.matchesLanguage(prefAudioLang ?: "en", selectedAudioLang)
}

/** The language of the audio track being played, if declared. */
fun selectedAudioLanguage(tracks: Tracks): String? {
    for (group in tracks.groups) {
        if (group.type != C.TRACK_TYPE_AUDIO) continue
        for (i in 0 until group.length) if (group.isTrackSelected(i)) return group.getTrackFormat(i).language
    }
    return null
}

/** A CEA-608/708 caption channel that an HLS stream carries without declaring it (no channel or no language). */
fun isUndeclaredHlsCaption(isHls: Boolean, sampleMimeType: String?, accessibilityChannel: Int, language: String?): Boolean {
    if (!isHls) return false
    if (sampleMimeType != MimeTypes.APPLICATION_CEA608 && sampleMimeType != MimeTypes.APPLICATION_CEA708) return false
    return accessibilityChannel == Format.NO_VALUE || language.isNullOrEmpty() || language == C.LANGUAGE_UNDETERMINED
}
