/*
 * Gathers subtitles for the current video from every configured addon and pairs them with the
 * player's embedded text tracks for automatic or menu-driven selection. Each addon is fetched in
 * its own coroutine into a per-addon result slot. Every completed fetch rebuilds one flat list
 * with duplicate URLs removed, then asks chooseAutomaticSubtitle whether to keep, switch or turn
 * off subtitles. Two token counters discard results that come back after the title, identity or
 * addon request has changed. resetSubtitleState is expected to run for new media before
 * fetchStremioSubtitles. The same state also drives the unified menu's subtitle columns and the
 * "Fix movie" flow, which replaces the detected title with one the user chose.
 */
package com.drasaza.app.tv

import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

import com.drasaza.app.profiles.NativePlayerPreferences
import com.drasaza.app.subtitle.AddonSubtitleResult
import com.drasaza.app.subtitle.AddonSubtitleStatus
import com.drasaza.app.subtitle.StremioAddon
import com.drasaza.app.subtitle.StremioSubtitle
import com.drasaza.app.subtitle.StremioSubtitleService
import com.drasaza.app.util.LanguageMapper
import com.drasaza.app.util.OffsetRenderersFactory
import com.drasaza.app.util.SubtitleSettings

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import java.util.LinkedHashMap
import java.util.Locale

/**
 * Holds no player of its own; every player, selector, preference and scope comes from host, so a
 * Host must stay valid for as long as this controller is used.
 */
class TvSubtitleSourcesController(
    private val activity: AppCompatActivity,
    private val host: Host
) {

    /**
     * The dialogs receive this controller and the same host, and supply currentSubtitleSearchItem,
     * which the manual-identity methods below read.
     */
    internal val dialogs: TvSubtitleSearchDialogs = TvSubtitleSearchDialogs(activity, host, this)

    /** Flat, URL-deduplicated list of all addon subtitles. */
    internal val stremioSubtitles = mutableListOf<StremioSubtitle>()

    /** Per-addon subtitle fetch results, in addon order. */
    private val addonSubtitleResults = mutableListOf<AddonSubtitleResult>()

    /** Subtitles supplied up front; used instead of an addon fetch unless a manual title is set. */
    internal val injectedSubtitles = mutableListOf<StremioSubtitle>()

    /**
     * Per-addon generation counter, keyed by addon id. Each launch for an addon raises it by one.
     * A finished fetch applies its result only if its number is still the latest: with fetches 1
     * and 2 for the same addon in flight, a late reply from fetch 1 is dropped.
     */
    private val addonFetchTokens = LinkedHashMap<String, Int>()
    /**
     * Global generation counter. Each fetch and metadata callback captures it on start.
     * applyManualSubtitleIdentity and resetSubtitleState raise it, so every request started
     * earlier is ignored when it finishes.
     */
    private var addonSubtitleFetchToken = 0

    /**
     * Index into stremioSubtitles, or -1 when no addon subtitle is active. A value of 0 or more is
     * reported to the chooser as an external subtitle being selected.
     */
    internal var currentStremioSubtitleIndex = -1
    /**
     * Recomputed after each fetch as "any slot still LOADING". It is also forced true when a fetch
     * starts and forced false by clearStremioLoadingState.
     */
    internal var isLoadingStremioSubtitles = false
    /**
     * URLs listed here are left out of the addon candidates for automatic selection. The set is
     * emptied only by resetSubtitleState.
     */
    internal val failedSubtitleUrls = linkedSetOf<String>()
    /**
     * Passed to the chooser as userSelectedSubtitle. Both applyManualSubtitleIdentity and
     * resetSubtitleState set it back to false.
     */
    internal var userManuallySelectedSubtitle = false
    /**
     * Set only while injected subtitles are seeded, and cleared only by resetSubtitleState. It
     * therefore lasts for the rest of that media item.
     */
    private var suppressSubtitleAutoSelect = false
    /**
     * Passed as declarationSettled. It is false after a reset until either a fetch knows its addon
     * list or clearStremioLoadingState runs.
     */
    private var subtitleAddonDiscoveryReady = false

    // ── Manual subtitle identity chosen through Fix movie ──
    private var manualSubtitleImdbId: String? = null
    /**
     * Either "series" or "movie" once a manual identity is applied. retryAddonSubtitles and
     * fetchStremioSubtitles prefer it over the payload's content type.
     */
    private var manualSubtitleType: String? = null
    internal var manualSubtitleSeason: Int? = null
    internal var manualSubtitleEpisode: Int? = null
    private var manualSubtitleDisplayLabel: String? = null
    internal var subtitleSearchResults: List<SubtitleCatalogResult> = emptyList()
    internal var subtitleSearchStatus: String = ""
    /**
     * While this is non-null, the Fix movie column shows season and episode stepper rows instead
     * of search results.
     */
    internal var pendingSeriesResult: SubtitleCatalogResult? = null
    /**
     * Starting values for the stepper rows. The steppers keep them within 1..99 for the season and
     * 1..999 for the episode.
     */
    private var pendingSeason = 1
    private var pendingEpisode = 1


    // ── Fix movie search ───────────────────────────────────────

    /** Called when the user picks a search result. */
    private fun umPickSearchResult(result: SubtitleCatalogResult) {
        // For a series, the fetch starts straight away only when a season and episode can be
        // resolved for the current item. Otherwise the user is asked for them.
        if (result.type == "series") {
            val item = dialogs.currentSubtitleSearchItem
            val resolved = item?.let { resolveSeasonEpisodeForSubtitle(it) }
            if (resolved != null) {
                applyManualSubtitleIdentity(result, resolved.season, resolved.episode)
                host.unifiedMenu?.hide()
                return
            }
            // Seeds the steppers from the item, then from the last manual values, and finally from
            // 1. Anything below 1 is raised to 1, so an item season of 0 starts the stepper at 1.
            pendingSeriesResult = result
            pendingSeason = item?.season ?: manualSubtitleSeason ?: 1
            if (pendingSeason < 1) pendingSeason = 1
            pendingEpisode = item?.episode ?: manualSubtitleEpisode ?: 1
            if (pendingEpisode < 1) pendingEpisode = 1
            // Rendering while pendingSeriesResult is set makes umSearchRows return the stepper
            // rows.
            host.unifiedMenu?.render()  // switch col3 to the season+episode step rows
        } else {
            // Any type other than "series" is applied as a movie, with no season or episode.
            applyManualSubtitleIdentity(result, null, null)
            host.unifiedMenu?.hide()
        }
    }

    private fun fetchStremioSubtitlesWithImdb(imdbId: String, type: String, item: PlaybackItem) {
        // Captures the global token before any work, so every addon fetch started by this call
        // shares it.
        val requestToken = addonSubtitleFetchToken
        val addons = host.stremioSubtitleService?.subtitleAddons ?: emptyList()
        // Discovery counts as settled once the addon list is known, even if it is empty.
        subtitleAddonDiscoveryReady = true
        // Every slot is reset to LOADING in addon order. This fixes the order of the flat list,
        // whatever order the fetches finish in.
        addonSubtitleResults.clear()
        addonSubtitleResults.addAll(
            addons.map { AddonSubtitleResult(it, AddonSubtitleStatus.LOADING) }
        )
        // With no addons configured, loading is false right away and no coroutine is launched.
        isLoadingStremioSubtitles = addons.isNotEmpty()
        rebuildFlatStremioSubtitles()
        refreshSubtitleUiForLoading()

        addons.forEach { addon ->
            launchAddonSubtitleFetch(addon, type, imdbId, item, requestToken)
        }
        // Runs at once, so the chooser can act on embedded tracks or decide to wait while addons
        // are still loading.
        tryAutoSelectAddonSubtitle()
    }

    private fun launchAddonSubtitleFetch(
        addon: StremioAddon,
        type: String,
        imdbId: String,
        item: PlaybackItem,
        requestToken: Int,
    ) {
        // Example: the first fetch for an addon stores 1 and a retry stores 2. When fetch 1
        // finishes, it sees 2 in the map and drops its result.
        val addonToken = (addonFetchTokens[addon.id] ?: 0) + 1
        addonFetchTokens[addon.id] = addonToken
        // Has no effect if the addon has no slot, because setAddonSubtitleSlot ignores unknown
        // ids.
        setAddonSubtitleSlot(addon.id, AddonSubtitleStatus.LOADING, emptyList(), null)
        isLoadingStremioSubtitles = true
        refreshSubtitleUiForLoading()

        host.subtitleScope.launch {
            val result = try {
                val service = host.stremioSubtitleService
                // A null service yields an empty list and an OK slot, not a failure. Season and
                // episode are sent only for series.
                val subtitles = service?.fetchSubtitlesForAddon(
                    addon,
                    type,
                    imdbId,
                    if (type == "series") item.season else null,
                    if (type == "series") item.episode else null,
                ).orEmpty()
                    .filter { it.url.isSideRenderableSubtitle() }
                AddonSubtitleResult(addon, AddonSubtitleStatus.OK, subtitles)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope stops the coroutine
                // instead of marking the addon FAILED.
                throw cancelled
            } catch (error: Exception) {
                Log.w("StremioSubs", "${addon.name} subtitle fetch failed: ${error.message}")
                // The error message is stored in the slot and shown, cut to 48 characters, under
                // the retry row.
                AddonSubtitleResult(addon, AddonSubtitleStatus.FAILED, emptyList(), error.message)
            }
            // The result is dropped if the title changed (global token) or if a newer fetch for
            // this addon started (per-addon token).
            if (requestToken != addonSubtitleFetchToken || addonFetchTokens[addon.id] != addonToken) return@launch

            setAddonSubtitleSlot(addon.id, result.status, result.subtitles, result.error)
            rebuildFlatStremioSubtitles()
            // Loading ends only when no slot is LOADING, so one slow addon keeps the indicator on.
            isLoadingStremioSubtitles = addonSubtitleResults.any {
                it.status == AddonSubtitleStatus.LOADING
            }
            tryAutoSelectAddonSubtitle()
            // The toast appears only after a manually chosen title finishes with no subtitles from
            // any addon. An empty result for the detected title stays silent.
            if (!isLoadingStremioSubtitles && stremioSubtitles.isEmpty() && !manualSubtitleImdbId.isNullOrEmpty()) {
                Toast.makeText(
                    activity,
                    "No online subtitles found for this title",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            refreshSubtitleUiForLoading()
        }
    }

    /** Preserve flat selection by URL identity across independent addon completion order. */
    private fun rebuildFlatStremioSubtitles() {
        // Remembers the selected entry by URL, because its position shifts whenever an earlier
        // addon adds entries.
        val selectedUrl = currentStremioSubtitleIndex
            .takeIf { it >= 0 }
            ?.let { stremioSubtitles.getOrNull(it) }
            ?.url
        val seen = linkedSetOf<String>()
        stremioSubtitles.clear()
        // The first occurrence of a URL wins and empty URLs are skipped. A URL offered by two
        // addons therefore stays under the earlier addon in slot order.
        addonSubtitleResults.forEach { result ->
            result.subtitles.forEach { subtitle ->
                if (subtitle.url.isNotEmpty() && seen.add(subtitle.url)) {
                    stremioSubtitles.add(subtitle)
                }
            }
        }
        // Example: a selected URL at index 2 moves to index 5 after three entries arrive ahead of
        // it. A URL that has disappeared leaves the index at -1.
        currentStremioSubtitleIndex = selectedUrl?.let { url ->
            stremioSubtitles.indexOfFirst { it.url == url }
        } ?: -1
    }

    private fun refreshSubtitleUiForLoading() {
        // Only a menu or settings panel that is currently showing is refreshed. Hidden UI is
        // rebuilt when it next opens.
        if (host.unifiedMenu?.isVisible == true) {
            host.unifiedMenu?.render()
        }
        if (host.subtitleController.subtitleSettingsVisible) {
            host.subtitleController.refreshSubtitlePanelForLoading()
        }
    }

    /**
     * Returns without doing anything if there is no payload, no slot for the addon, no current
     * item or no IMDb id.
     */
    private fun retryAddonSubtitles(addonId: String) {
        val payload = host.payload ?: return
        val result = addonSubtitleResults.firstOrNull { it.addon.id == addonId } ?: return
        val item = payload.items.getOrNull(host.currentIndex) ?: return
        // The IMDb id is taken from the manual identity first, then the per-item id, then the
        // payload's shared id.
        val imdbId = manualSubtitleImdbId ?: payload.perItemImdbIds[item.index] ?: payload.imdbId ?: return
        val manualType = manualSubtitleType ?: payload.contentType
        val type = if (manualType.lowercase(Locale.US) == "series") "series" else "movie"
        val displayItem = if (type == "series") {
            item.copy(
                season = manualSubtitleSeason ?: item.season,
                episode = manualSubtitleEpisode ?: item.episode,
            )
        } else item
        // Reuses the current global token, so the retried result is kept unless the title changes
        // again.
        launchAddonSubtitleFetch(result.addon, type, imdbId, displayItem, addonSubtitleFetchToken)
    }

    /**
     * Precondition: injectedSubtitles must not be empty, because first() throws on an empty list.
     * The only caller checks this.
     */
    private fun seedInjectedSubtitles() {
        // Automatic selection is suppressed for the seeded list until the next resetSubtitleState.
        suppressSubtitleAutoSelect = true
        val addon = StremioAddon(
            "injected",
            injectedSubtitles.first().source,
            "",
            "",
            listOf("subtitles"),
            emptyList<String>(),
            true,
        )
        // The injected list becomes the only slot, already OK, so no network fetch takes place.
        addonSubtitleResults.clear()
        addonSubtitleResults.add(
            AddonSubtitleResult(
                addon,
                AddonSubtitleStatus.OK,
                injectedSubtitles.filter { it.url.isSideRenderableSubtitle() },
            )
        )
        rebuildFlatStremioSubtitles()
        // clearStremioLoadingState also marks discovery as settled and runs the chooser once.
        clearStremioLoadingState()
        refreshSubtitleUiForLoading()
    }

    private fun setAddonSubtitleSlot(
        addonId: String,
        status: AddonSubtitleStatus,
        subtitles: List<StremioSubtitle>,
        error: String?,
    ) {
        // Replaces the slot in place with a copy, keeping addon order. An id with no slot is
        // ignored.
        val index = addonSubtitleResults.indexOfFirst { it.addon.id == addonId }
        if (index >= 0) {
            addonSubtitleResults[index] = addonSubtitleResults[index].copy(
                status = status,
                subtitles = subtitles,
                error = error,
            )
        }
    }

    private fun umAddonTrackRows(addonId: String): List<UnifiedMenuController.Row> {
        val result = addonSubtitleResults.firstOrNull { it.addon.id == addonId }
            ?: return emptyList()
        return when (result.status) {
            // While loading, the addon column shows a single inert row.
            AddonSubtitleStatus.LOADING -> listOf(mrow("Loading…", null, false, false, false))
            AddonSubtitleStatus.FAILED -> buildList {
                // The retry row calls retryAddonSubtitles for this addon only. Other slots and the
                // global token are left alone.
                add(
                    mrow(
                        "Failed — retry this addon",
                        sub = true,
                        action = { retryAddonSubtitles(addonId) },
                    )
                )
                result.error?.takeIf { it.isNotBlank() }?.let { detail ->
                    add(mrow(detail.take(48), null, false, false, false))
                }
            }
            AddonSubtitleStatus.OK -> {
                if (result.subtitles.isEmpty()) {
                    listOf(mrow("No subtitles from this addon", null, false, false, false))
                } else {
                    // Indices in this list are per addon, not flat. A row is marked selected only
                    // when both the selected flat entry's URL and its addonId match. A duplicate
                    // URL kept under an earlier addon therefore never shows as selected here.
                    result.subtitles.map { subtitle ->
                        val selected = stremioSubtitles.getOrNull(currentStremioSubtitleIndex)
                        mrow(
                            primary = subtitle.displayName,
                            detail = subtitle.lang.uppercase(Locale.US),
                            selected = selected != null && selected.url == subtitle.url && selected.addonId == addonId,
                            tag = "subtitle:${subtitle.url}",
                            action = { host.subtitleController.umSelectStremioSubtitleByUrl(subtitle.url) },
                        )
                    }
                }
            }
        }
    }

    private fun umSearchRows(): List<UnifiedMenuController.Row> {
        // Step mode: each delta moves the value and clamps it. For example, season 1 with delta -1
        // gives 0, which is clamped back to 1.
        if (pendingSeriesResult != null) {
            return listOf(
                mrow("Season  ◀ ▶", pendingSeason.toString(), step = true, stepCallback = { delta ->
                    pendingSeason = (pendingSeason + delta).coerceIn(1, 99)
                }),
                mrow("Episode  ◀ ▶", pendingEpisode.toString(), step = true, stepCallback = { delta ->
                    pendingEpisode = (pendingEpisode + delta).coerceIn(1, 999)
                }),
                mrow("Fetch subtitles", sub = true, action = {
                    val series = pendingSeriesResult
                    pendingSeriesResult = null
                    if (series != null) {
                        applyManualSubtitleIdentity(series, pendingSeason, pendingEpisode)
                    }
                    host.unifiedMenu?.hide()
                }),
            )
        }
        // In search mode the status line comes first, followed by one row per catalog result.
        return buildList {
            if (subtitleSearchStatus.isNotEmpty()) add(mrow(subtitleSearchStatus, null, false, false, false))
            subtitleSearchResults.forEach { result ->
                add(mrow(
                    primary = result.titleLine(),
                    detail = result.detailLine(),
                    action = { umPickSearchResult(result) },
                ))
            }
        }
    }

    // ── Stremio subtitle pipeline ─────────────────────────────────────

    fun applyManualSubtitleIdentity(result: SubtitleCatalogResult, season: Int?, episode: Int?) {
        // Nothing can be applied without a current search item; the user gets a toast instead.
        val item = dialogs.currentSubtitleSearchItem
        if (item == null) {
            Toast.makeText(activity, "No current video to search", Toast.LENGTH_SHORT).show()
            return
        }
        val type = if (result.type == "series") "series" else "movie"
        // A series needs a positive season and episode. Otherwise the season/episode prompt is
        // shown and no state changes.
        if (type == "series" && (season == null || episode == null || season <= 0 || episode <= 0)) {
            dialogs.showSeasonEpisodePrompt(result)
            return
        }

        // The token is raised before any state changes, so in-flight fetches and metadata
        // callbacks for the old identity are discarded.
        addonSubtitleFetchToken += 1
        manualSubtitleImdbId = result.imdbId
        manualSubtitleType = type
        manualSubtitleSeason = if (type == "series") season else null
        manualSubtitleEpisode = if (type == "series") episode else null
        manualSubtitleDisplayLabel = buildManualSubtitleDisplayLabel(
            result,
            type,
            manualSubtitleSeason,
            manualSubtitleEpisode,
        )
        // Clears the active addon subtitle and the flat list, so no stale entries show while the
        // new title loads.
        host.subtitleController.stopExternalSubtitleRendering()
        stremioSubtitles.clear()
        currentStremioSubtitleIndex = -1
        userManuallySelectedSubtitle = false
        isLoadingStremioSubtitles = true

        // Embedded text tracks are turned off and their overrides cleared.
        // tryAutoSelectAddonSubtitle also skips embedded tracks while a manual id is set.
        host.trackSelector?.let { selector ->
            selector.setParameters(
                selector.parameters.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
            )
        }
        if (host.subtitleController.subtitleSettingsVisible) {
            host.subtitleController.refreshSubtitlePanelForLoading()
        }

        // A movie item has its season and episode cleared, so they are not sent with the fetch.
        val contextItem = if (type == "series") {
            item.copy(season = season, episode = episode)
        } else {
            item.copy(season = null, episode = null)
        }
        Toast.makeText(activity, "Searching subtitles for ${result.name}", Toast.LENGTH_SHORT).show()
        fetchStremioSubtitlesWithImdb(result.imdbId, type, contextItem)
    }

    fun clearStremioLoadingState() {
        // Ends loading without any fetch and marks discovery as settled. The chooser can then
        // decide on embedded tracks alone.
        isLoadingStremioSubtitles = false
        subtitleAddonDiscoveryReady = true
        tryAutoSelectAddonSubtitle()
        if (host.subtitleController.subtitleSettingsVisible) {
            host.subtitleController.refreshSubtitlePanelForLoading()
        }
    }

    fun currentSubtitleIdentityLabel(): String {
        // The manual label takes precedence. A blank label falls back to the query built from the
        // current item.
        val manual = manualSubtitleDisplayLabel?.trim()?.takeIf { it.isNotEmpty() }
        if (!manual.isNullOrEmpty()) {
            return "Subtitles for $manual"
        }

        val item = dialogs.currentSubtitleSearchItem
        val detected = item?.let { buildSubtitleSearchInitialQuery(it).trim() }?.takeIf { it.isNotEmpty() }
        return if (detected != null) {
            "Detected: $detected"
        } else {
            "Detected title unavailable"
        }
    }

    fun fetchStremioSubtitles(item: PlaybackItem) {
        // Branches are tried in order. The first one that matches starts a fetch or clears the
        // state, and then returns.
        val payload = host.payload ?: return
        // A custom-series id without a manual identity returns before loading is set, so the
        // loading state is left as it was.
        if (payload.imdbId?.startsWith("custom-series:") == true && manualSubtitleImdbId.isNullOrEmpty()) {
            return
        }
        // Injected subtitles are used only while no manual identity is set. Fix movie therefore
        // switches to a real addon fetch.
        if (injectedSubtitles.isNotEmpty() && manualSubtitleImdbId.isNullOrEmpty()) {
            seedInjectedSubtitles()
            return
        }
        val existingAudioUrl = item.audioUrl
        // An item with its own audio URL gets no addon subtitles; the list is cleared and loading
        // ends.
        if (!existingAudioUrl.isNullOrEmpty()) {
            stremioSubtitles.clear()
            currentStremioSubtitleIndex = -1
            clearStremioLoadingState()
            return
        }

        val isSeries = payload.contentType.lowercase(Locale.US) == "series"
        val type = if (isSeries) "series" else "movie"
        isLoadingStremioSubtitles = true
        if (host.subtitleController.subtitleSettingsVisible) {
            host.subtitleController.refreshSubtitlePanelForLoading()
        }

        // A manual identity overrides the payload for every item. A series falls back to the
        // item's own season or episode where no manual value is set.
        manualSubtitleImdbId?.takeIf { it.isNotEmpty() }?.let { manualImdbId ->
            val manualType = if (manualSubtitleType == "series") "series" else "movie"
            val manualItem = if (manualType == "series") {
                item.copy(
                    season = manualSubtitleSeason ?: item.season,
                    episode = manualSubtitleEpisode ?: item.episode,
                )
            } else {
                item.copy(season = null, episode = null)
            }
            fetchStremioSubtitlesWithImdb(manualImdbId, manualType, manualItem)
            return
        }

        // A series relies only on the payload's shared id. Without one, there are no addon
        // subtitles.
        if (isSeries) {
            val sharedImdbId = payload.imdbId
            if (!sharedImdbId.isNullOrEmpty()) {
                fetchStremioSubtitlesWithImdb(sharedImdbId, type, item)
                return
            }
            stremioSubtitles.clear()
            currentStremioSubtitleIndex = -1
            clearStremioLoadingState()
            return
        }

        val idx = item.index
        // A key that is present but null or empty means the item is known to have no id, so no
        // metadata lookup is repeated.
        if (payload.perItemImdbIds.containsKey(idx)) {
            val imdbId = payload.perItemImdbIds[idx]
            if (!imdbId.isNullOrEmpty()) {
                fetchStremioSubtitlesWithImdb(imdbId, type, item)
                return
            }
            stremioSubtitles.clear()
            currentStremioSubtitleIndex = -1
            clearStremioLoadingState()
            return
        }

        val sharedImdbId = payload.imdbId
        // A shared id is used for a movie only when the payload has exactly one item. With several
        // items the id could belong to any of them.
        if (!sharedImdbId.isNullOrEmpty() && payload.items.size == 1) {
            fetchStremioSubtitlesWithImdb(sharedImdbId, type, item)
            return
        }

        // The metadata callback is ignored if the title or media changed while it was pending.
        val subtitleToken = addonSubtitleFetchToken
        requestMovieMetadataFromFlutter(item, idx) { imdbId ->
            if (subtitleToken != addonSubtitleFetchToken) return@requestMovieMetadataFromFlutter
            // Even a null or empty result is stored, so the next call for this index takes the map
            // branch above.
            payload.perItemImdbIds[idx] = imdbId
            if (!imdbId.isNullOrEmpty()) {
                fetchStremioSubtitlesWithImdb(imdbId, type, item)
            } else {
                stremioSubtitles.clear()
                currentStremioSubtitleIndex = -1
                clearStremioLoadingState()
            }
        }
    }

    /**
     * Runs when the media changes. It clears every list, slot, token map and manual identity, then
     * raises the global token so late replies from the old media are ignored.
     */
    fun resetSubtitleState() {
        host.subtitleController.stopExternalSubtitleRendering()
        stremioSubtitles.clear()
        host.subtitleController.subtitleTracks.clear()
        addonSubtitleResults.clear()
        addonFetchTokens.clear()
        failedSubtitleUrls.clear()
        subtitleSearchResults = emptyList()
        subtitleSearchStatus = ""
        pendingSeriesResult = null
        currentStremioSubtitleIndex = -1
        isLoadingStremioSubtitles = false
        subtitleAddonDiscoveryReady = false
        host.subtitleTrackReadiness.onMediaReplacement()
        // Text tracks are disabled when the default language is "off" or either the
        // foreign-audio-only or forced-only option is on. Otherwise they are enabled with
        // overrides cleared.
        host.trackSelector?.let { selector ->
            val disabled = host.playerPreferences.getString(
                "player_default_subtitle_language",
                null,
            ) == "off" ||
                host.playerPreferences.getBoolean(
                    "subtitle_only_foreign_audio",
                    false,
                ) ||
                host.playerPreferences.getBoolean(
                    "subtitle_forced_only",
                    false,
                )
            selector.setParameters(
                selector.parameters.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, disabled)
                .build()
            )
        }
        userManuallySelectedSubtitle = false
        suppressSubtitleAutoSelect = false
        manualSubtitleImdbId = null
        manualSubtitleType = null
        manualSubtitleSeason = null
        manualSubtitleEpisode = null
        manualSubtitleDisplayLabel = null
        addonSubtitleFetchToken += 1
        // Reset saved subtitle sync delay for new media
        SubtitleSettings.resetSyncOffset()
        host.offsetRenderersFactory?.setOffsetUs(0L)
    }

    /**
     * Collects embedded text tracks and addon subtitles as candidates, lets [chooseAutomaticSubtitle]
     * pick one and applies the choice.
     */
    fun tryAutoSelectAddonSubtitle() {
        // Nothing happens until the player exists. Callers run this again after each fetch, so an
        // early call is harmless.
        val player = host.player ?: return
        val subtitleLanguagePref = host.playerPreferences.getString(
            "player_default_subtitle_language",
            null,
        )
        // Without a preference, "en" is used to rank candidates. The chooser still receives the
        // null preference separately.
        val requestedSubtitle = subtitleLanguagePref ?: "en"
        val tracks = player.currentTracks
        // rows and embedded are filled in step, so an Embedded selection index maps straight into
        // rows.
        val rows = mutableListOf<Pair<Tracks.Group, Int>>()
        val embedded = mutableListOf<EmbeddedSubtitleCandidate>()
        tracks.groups.forEach { group ->
            if (manualSubtitleImdbId?.isNotEmpty() == true) return@forEach
            if (group.type != C.TRACK_TYPE_TEXT) return@forEach
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                rows += group to trackIndex
                // The arguments, in order, are supported, selected, language match, default flag,
                // undeclared HLS caption and forced flag. Label and id count toward the language
                // match only when forced-only is off.
                embedded += EmbeddedSubtitleCandidate(
                    group.isTrackSupported(trackIndex),
                    group.isTrackSelected(trackIndex),
                    LanguageMapper.matchesLanguage(requestedSubtitle, format.language) ||
                        (
                            !host.playerPreferences.getBoolean(
                                "subtitle_forced_only",
                                false,
                            ) &&
                                (
                                    LanguageMapper.matchesLanguage(requestedSubtitle, format.label) ||
                                        LanguageMapper.matchesLanguage(requestedSubtitle, format.id)
                                    )
                            ),
                    (format.selectionFlags and C.SELECTION_FLAG_DEFAULT) != 0,
                    isUndeclaredHlsCaption(
                        player.currentManifest is HlsManifest,
                        format.sampleMimeType,
                        format.accessibilityChannel,
                        format.language,
                    ),
                    (format.selectionFlags and C.SELECTION_FLAG_FORCED) != 0,
                )
            }
        }

        // The readiness gate is passed whether the player is in STATE_READY.
        val canSelect = host.subtitleTrackReadiness.canSelect(
            player.playbackState == Player.STATE_READY,
        )
        val stremioManualSelectionActive = currentStremioSubtitleIndex >= 0
        val audioPolicy = audioAllowsAutomaticSubtitles(
            host.playerPreferences.getBoolean(
                "subtitle_only_foreign_audio",
                false,
            ),
            host.playerPreferences.getString(
                "player_default_audio_language",
                null,
            ),
            selectedAudioLanguage(tracks),
        )
        val addonPriority = SubtitleSettings.getSubtitleSourcePriority(activity)
        // Indices refer to each addon's own subtitle list, not the flat list. URLs that failed
        // before are excluded.
        val addonCandidates = addonSubtitleResults.map { result ->
            val eligible = result.subtitles.indices
                .filterNot { failedSubtitleUrls.contains(result.subtitles[it].url) }
            val matching = eligible.filter { index ->
                val language = result.subtitles[index].lang
                // The label is checked as a fallback only when the requested language is pt-BR.
                LanguageMapper.matchesLanguage(requestedSubtitle, language) ||
                    (
                        requestedSubtitle.equals("pt-BR", ignoreCase = true) &&
                            LanguageMapper.matchesLanguage(
                                requestedSubtitle,
                                result.subtitles[index].label,
                            )
                        )
            }
            AddonSubtitleCandidate(
                addonId = result.addon.priorityId,
                loading = result.status == AddonSubtitleStatus.LOADING,
                preferredIndices = if (subtitleLanguagePref != null) {
                    matching
                } else {
                    matching + eligible.filterNot(matching::contains)
                },
            )
        }
        when (
            val selection = chooseAutomaticSubtitle(
                stateGatePassed = canSelect,
                preferredLanguage = subtitleLanguagePref,
                userSelectedSubtitle = userManuallySelectedSubtitle,
                autoSelectSuppressed = suppressSubtitleAutoSelect,
                externalSubtitleSelected = stremioManualSelectionActive,
                embedded = embedded,
                sourcePriority = addonPriority,
                addons = addonCandidates,
                declarationSettled = subtitleAddonDiscoveryReady,
                foreignAudioPolicyAllows = audioPolicy,
                forcedOnly = host.playerPreferences.getBoolean(
                    "subtitle_forced_only",
                    false,
                ),
            )
        ) {
            SubtitleAutoSelection.Off -> {
                // Turning off also stops any addon subtitle and clears its index.
                if (currentStremioSubtitleIndex >= 0 || host.subtitleController.externalSubtitleActive) {
                    host.subtitleController.stopExternalSubtitleRendering()
                    currentStremioSubtitleIndex = -1
                }
                host.trackSelector?.let { selector ->
                    if (!selector.parameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)) {
                        selector.setParameters(
                            selector.parameters.buildUpon()
                                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                                .build()
                        )
                    }
                }
            }
            // These results leave the current state as it is. An Addon result also changes nothing
            // here.
            SubtitleAutoSelection.Wait,
            SubtitleAutoSelection.Keep,
            SubtitleAutoSelection.Addon -> Unit
            is SubtitleAutoSelection.Embedded -> {
                val (group, trackIndex) = rows[selection.index]
                // An already selected track is left alone, which avoids resetting the selector on
                // repeated calls.
                if (group.isTrackSelected(trackIndex)) return
                host.trackSelector?.let { selector ->
                    selector.setParameters(
                        selector.parameters.buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setOverrideForType(
                                TrackSelectionOverride(
                                    group.mediaTrackGroup,
                                    listOf(trackIndex),
                                )
                            )
                            .build()
                    )
                }
            }
            is SubtitleAutoSelection.AddonTrack -> {
                // If the slot or index has gone, for example after a reset, the choice is skipped.
                val subtitle = addonSubtitleResults
                    .firstOrNull { it.addon.priorityId == selection.addonId }
                    ?.subtitles
                    ?.getOrNull(selection.index)
                    ?: return
                host.subtitleController.loadStremioSubtitle(subtitle)
                // The flat index is found by URL. It stays -1 if the URL was deduplicated under
                // another addon.
                currentStremioSubtitleIndex = stremioSubtitles.indexOfFirst { it.url == subtitle.url }
            }
        }
    }

    /**
     * Unified menu subtitle columns: embedded tracks, one row per addon, Fix movie, appearance and
     * timing; the third column follows the focused second-column row.
     */
    fun umSubsModel(
        col1: List<UnifiedMenuController.Row>,
        focus1: Int,
    ): UnifiedMenuController.Model {
        // A null result means no addon subtitle is active, and only the Embedded row is marked
        // selected.
        val selected = stremioSubtitles.getOrNull(currentStremioSubtitleIndex)
        val col2 = buildList {
            add(mrow("Embedded", selected = selected == null, tag = "emb"))
            addonSubtitleResults.forEach { result ->
                val detail = when (result.status) {
                    // The addon's detail column shows "…" while loading, the subtitle count when
                    // OK, and ⚠ on failure.
                    AddonSubtitleStatus.LOADING -> "…"
                    AddonSubtitleStatus.OK -> result.subtitles.size.toString()
                    AddonSubtitleStatus.FAILED -> "⚠"
                }
                add(mrow(
                    primary = result.addon.name,
                    detail = detail,
                    selected = selected?.addonId == result.addon.id,
                    tag = "addon:${result.addon.id}",
                ))
            }
            add(mrow("Fix movie", sub = true, tag = "search"))
            add(mrow("Appearance", tag = "appearance"))
            add(mrow("Timing", tag = "timing"))
        }

        // focus1 indexes into col2. Its tag decides which third column to build; an unknown tag
        // leaves col3 empty.
        val focusedTag = col2.getOrNull(focus1)?.tag
        var heading = ""
        var col3 = emptyList<UnifiedMenuController.Row>()
        var col3Mode = UnifiedMenuController.Col3Mode.ROWS
        when {
            focusedTag == "emb" -> {
                heading = "Track"
                col3 = host.subtitleController.umEmbeddedTrackRows()
            }
            focusedTag == "appearance" -> {
                heading = "Appearance · live"
                col3 = host.subtitleController.umAppearanceRows()
            }
            focusedTag == "timing" -> {
                heading = "Timing"
                col3 = host.subtitleController.umTimingRows()
            }
            focusedTag == "search" -> {
                heading = "Fix movie"
                // SEARCH mode gives the column its search input, except during the season/episode
                // step, which uses plain rows.
                if (pendingSeriesResult == null) col3Mode = UnifiedMenuController.Col3Mode.SEARCH
                col3 = umSearchRows()
            }
            focusedTag != null && focusedTag.startsWith("addon:") -> {
                val addonId = focusedTag.removePrefix("addon:")
                val result = addonSubtitleResults.firstOrNull { it.addon.id == addonId }
                heading = result?.addon?.name ?: "Addon"
                col3 = umAddonTrackRows(addonId)
            }
        }
        return UnifiedMenuController.Model(
            col1 = col1,
            identity = currentSubtitleIdentityLabel(),
            col2 = col2,
            col3Heading = heading,
            col3 = col3,
            col3Mode = col3Mode,
            live = focusedTag == "appearance",
        )
    }

    /**
     * Supplies everything this controller reads or drives. Nullable members may be missing, and
     * each use above is guarded.
     */
    interface Host {
        val offsetRenderersFactory: OffsetRenderersFactory?
        val subtitleController: TvSubtitleController
        val subtitleTrackReadiness: SubtitleTrackReadiness
        val player: ExoPlayer?
        val trackSelector: DefaultTrackSelector?
        val payload: PlaybackPayload?
        val currentIndex: Int
        val playerPreferences: NativePlayerPreferences
        val subtitleScope: CoroutineScope
        val stremioSubtitleService: StremioSubtitleService?

        val iptvChannels: List<IptvChannelEntry>?
        val currentIptvIndex: Int
        val isIptvMode: Boolean
        val unifiedMenu: UnifiedMenuController?
        fun dp(value: Int): Int
    }
}
