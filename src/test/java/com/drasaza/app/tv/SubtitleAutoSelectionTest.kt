/*
 * Checks how chooseAutomaticSubtitle decides between an embedded track, an addon track, waiting
 * and off. The choose helper passes the state gate and keeps user choice, suppression and external
 * selection false. Each case changes only the language, the candidates, the source ranking, the
 * forced-only flag and whether declarations are settled. Embedded results carry an index into the
 * embedded list, and AddonTrack results carry the addon id plus a track number.
 */
package com.drasaza.app.tv

import org.junit.Assert.assertEquals
import org.junit.Test

class SubtitleAutoSelectionTest {
    /**
     * english and englishForced differ only in their last flag, which is the one the forced-only
     * case expects to be picked. french differs from english only in its third and fourth flags.
     */
    private val english = EmbeddedSubtitleCandidate(true, false, true, false, false, false)
    private val englishForced = EmbeddedSubtitleCandidate(true, false, true, false, false, true)
    private val french = EmbeddedSubtitleCandidate(true, false, false, true, false, false)
    /**
     * Offers track 2 and is not loading. The Wait case uses copy() to make a loading variant and a
     * second, ready addon with id "b".
     */
    private val addon = AddonSubtitleCandidate("https://subs.example/manifest.json", false, listOf(2))

    /**
     * The defaults are: English preferred, an English embedded track at index 1 behind French, no
     * source ranking, one ready addon and settled declarations.
     */
    private fun choose(
        preferred: String? = "en",
        embedded: List<EmbeddedSubtitleCandidate> = listOf(french, english),
        priority: List<String> = emptyList(),
        addons: List<AddonSubtitleCandidate> = listOf(addon),
        foreignAudio: Boolean = true,
        forcedOnly: Boolean = false,
        settled: Boolean = true,
    ) = chooseAutomaticSubtitle(
        stateGatePassed = true, preferredLanguage = preferred, userSelectedSubtitle = false, autoSelectSuppressed = false,
        externalSubtitleSelected = false, embedded = embedded, sourcePriority = priority, addons = addons,
        declarationSettled = settled, foreignAudioPolicyAllows = foreignAudio, forcedOnly = forcedOnly,
    )

    @Test
    fun preferredLanguageFollowsTheSourcePriority() {
        // With an empty ranking, the embedded English at index 1 beats the addon. Ranking the
        // addon ahead of EMBEDDED_SUBTITLE_SOURCE turns the same inputs into the addon's track 2.
        assertEquals(SubtitleAutoSelection.Embedded(1), choose())
        assertEquals(SubtitleAutoSelection.AddonTrack(addon.addonId, 2), choose(priority = listOf(addon.addonId, EMBEDDED_SUBTITLE_SOURCE)))
        // No embedded track in the language: the addon's; a higher-ranked addon still loading: wait.
        assertEquals(SubtitleAutoSelection.AddonTrack(addon.addonId, 2), choose(embedded = listOf(french)))
        // The first addon listed is still loading, so the result is Wait even though addon "b" is
        // ready.
        assertEquals(SubtitleAutoSelection.Wait, choose(embedded = listOf(french), addons = listOf(addon.copy(loading = true), addon.copy(addonId = "b"))))
        // With no candidate in the language, the result is Off once declarations are settled, and
        // Wait while they are not.
        assertEquals(SubtitleAutoSelection.Off, choose(embedded = listOf(french), addons = emptyList()))
        assertEquals(SubtitleAutoSelection.Wait, choose(embedded = listOf(french), addons = emptyList(), settled = false))
    }

    @Test
    fun offForcedOnlyAndForeignAudioOnly() {
        assertEquals(SubtitleAutoSelection.Off, choose(preferred = "off"))
        assertEquals(SubtitleAutoSelection.Off, choose(forcedOnly = true))
        assertEquals(SubtitleAutoSelection.Embedded(2), choose(embedded = listOf(french, english, englishForced), forcedOnly = true))
        // Here audioAllowsAutomaticSubtitles is expected to block selection, with "en" preferred
        // and "eng" audio. Audio in "ja", or a false first argument, lets the embedded English
        // through.
        assertEquals(SubtitleAutoSelection.Off, choose(foreignAudio = audioAllowsAutomaticSubtitles(true, "en", "eng")))
        assertEquals(SubtitleAutoSelection.Embedded(1), choose(foreignAudio = audioAllowsAutomaticSubtitles(true, "en", "ja")))
        assertEquals(SubtitleAutoSelection.Embedded(1), choose(foreignAudio = audioAllowsAutomaticSubtitles(false, "en", "en")))
    }
}
