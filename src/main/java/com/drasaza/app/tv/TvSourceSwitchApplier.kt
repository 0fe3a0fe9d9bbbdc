/*
 * Applies a chosen stream source to the player in one of two ways: replacing the whole playlist
 * from a raw list of addon items, or swapping the URL of the current item in place. Both paths
 * first capture the live or held playback position. They then record the new source index, refresh
 * the quality badge and source browser, and cancel any PikPak retry before the media changes.
 * Playback starts next, and the controller is asked to watch the outcome unless startup failover
 * is uncommitted or a manual switch snapshot exists. All shared state lives on the Host: payload
 * items, currentIndex, and the manual-switch and failover fields.
 */
package com.drasaza.app.tv

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem

/**
 * Holds no state of its own; it reads and mutates everything through host and delegates badge
 * updates and outcome watching to switcher.
 */
internal class TvSourceSwitchApplier(
    private val activity: AppCompatActivity,
    private val host: TvSourceSwitchController.Host,
    private val switcher: TvSourceSwitchController,
) {

    /**
     * Rebuilds the payload from rawItems, picks the start index inside the new list, and decides
     * whether to resume at the old position. Failures return early through the host's failure
     * hooks, before anything in the payload has changed.
     */
    fun switchToSourcePlaylist(
        startIndex: Int,
        rawItems: List<*>,
        targetSeason: Int? = null,
        targetEpisode: Int? = null,
        autoPlay: Boolean = false,
        isContextual: Boolean = false,
        pendingShufflePlaybackAttempt: AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt? = null,
    ) {
        val payload = host.payload ?: return
        if (pendingShufflePlaybackAttempt != null) {
            // The items are copied with toList because payload.items is cleared and refilled
            // further down; the closure needs the pre-switch list to undo the switch if the
            // shuffle attempt fails.
            val payloadItemsSnapshot = payload.items.toList()
            val previousCurrentIndex = host.currentIndex
            val previousStremioSourceIndex = host.currentStremioSourceIndex
            val payloadContentTypeSnapshot = payload.contentType
            pendingShufflePlaybackAttempt.restorePreparation = {
                payload.items.clear()
                payload.items.addAll(payloadItemsSnapshot)
                host.currentIndex = previousCurrentIndex
                host.currentStremioSourceIndex = previousStremioSourceIndex
                rebuildNavigationMaps(payload, payloadContentTypeSnapshot)
                host.updateCatalogEpisodeControls()
            }
        }

        // Capture position for resume
        val currentPos = host.player?.currentPosition?.coerceAtLeast(0L) ?: 0L
        // A held resume position from the host takes priority over the live player position; the
        // live position is only a fallback.
        val resumePosition = host.heldResumePositionMs(currentPos) ?: currentPos

        // Resolve the target episode
        val currentItem = payload.items.getOrNull(host.currentIndex)
        val hasExplicitTarget = targetSeason != null && targetEpisode != null
        val effectiveSeason = targetSeason ?: currentItem?.season
        val effectiveEpisode = targetEpisode ?: currentItem?.episode
        // Without an explicit target, the current episode is kept and its position restored. With
        // a target, position is restored only if both season and episode equal the current item's,
        // e.g. current S2E3 with target S2E4 gives false.
        var shouldRestore = if (!hasExplicitTarget) true else
            currentItem?.season != null && targetSeason == currentItem.season &&
            currentItem.episode != null && targetEpisode == currentItem.episode

        // Parse items; "__meta__" entries carry the playlist's content type
        var contentType = payload.contentType
        @Suppress("UNCHECKED_CAST")
        val itemMaps = rawItems.mapNotNull { raw ->
            val itemMap = raw as? Map<String, Any> ?: return@mapNotNull null
            // Meta entries are never played; they only override contentType, and only when their
            // contentType value is a String.
            if (itemMap["__meta__"] == true) {
                contentType = itemMap["contentType"] as? String ?: contentType
                return@mapNotNull null
            }
            itemMap
        }
        if (itemMaps.isEmpty()) {
            Log.e("AndroidTvPlayer", "switchToSourcePlaylist - no valid items after parsing")
            // failManualSourceCandidate returning false means no manual switch took the failure,
            // so the user is shown the pill instead.
            if (!host.failManualSourceCandidate("playlist-empty-after-parse")) {
                host.showStatusPillTransient("Source unavailable")
            }
            return
        }
        // Items that throw in fromMap are dropped one at a time, so one bad entry does not discard
        // the rest of the playlist.
        val parsedItems = itemMaps.mapNotNull { m ->
            try { PlaybackItem.fromMap(m) } catch (e: Exception) {
                Log.w("AndroidTvPlayer", "switchToSourcePlaylist - failed to parse item: ${e.message}"); null
            }
        }.toMutableList()
        if (parsedItems.isEmpty()) {
            Log.e("AndroidTvPlayer", "switchToSourcePlaylist - no items parsed successfully")
            if (!host.failManualSourceCandidate("playlist-items-invalid")) {
                host.showStatusPillTransient("Source unavailable")
            }
            return
        }
        // The episode check applies only to contextual or manual switches with a known episode;
        // other switches may land on a different episode, handled below.
        if ((isContextual || host.manualSourceSwitchSnapshot != null) &&
            effectiveSeason != null &&
            effectiveEpisode != null
        ) {
            val episodeCoordinates = parsedItems.map { item ->
                Pair(item.season, item.episode)
            }
            if (!startupPlaylistSatisfiesEpisode(
                    episodeCoordinates,
                    effectiveSeason,
                    effectiveEpisode,
                )
            ) {
                startupLog(
                    "event=candidate_reject reason=playlist_missing_episode " +
                        "targetSeason=$effectiveSeason targetEpisode=$effectiveEpisode " +
                        "itemCount=${parsedItems.size} ${host.startupSourceFields(startIndex)}",
                    true,
                )
                Log.w("AndroidTvPlayer", "Startup playlist source $startIndex omits S${effectiveSeason}E$effectiveEpisode")
                // The failure is offered first to a pending manual switch and then to startup
                // resolution; the pill appears only when neither takes it.
                if (!host.failManualSourceCandidate("playlist-missing-episode") &&
                    !host.failStartupResolution(startIndex, "playlist-missing-episode")
                ) {
                    host.showStatusPillTransient("Source does not contain this episode")
                }
                return
            }
        }

        // Infer episode numbers for single-item series playback
        if (contentType == "series" && parsedItems.size == 1 &&
            (parsedItems[0].season == null || parsedItems[0].episode == null) &&
            effectiveSeason != null && effectiveEpisode != null) {
            // A lone series item lacking coordinates takes the target episode, so the enrichment
            // and index matching below can find it.
            parsedItems[0] = parsedItems[0].copy(season = effectiveSeason, episode = effectiveEpisode)
        }

        // Episode metadata fallback chain: addon → guideEpisodes → current item
        val currentRawByEpisode = payload.items.filter { it.season != null && it.episode != null }
            .associateBy { Pair(it.season, it.episode) }
        for (idx in parsedItems.indices) {
            val item = parsedItems[idx]
            if (item.season == null || item.episode == null) continue
            val currentRaw = currentRawByEpisode[
                Pair(item.season, item.episode)
            ]
            val currentRawTitle = currentRaw?.title
                ?.takeIf { it.isNotBlank() && currentRaw.sourceTitle != null && it != currentRaw.sourceTitle }
            val guideEp = payload.guideEpisodes.firstOrNull { it.season == item.season && it.episode == item.episode }
            val resolved = item.episode!!.resolveSwitchedEpisodeTitle(
                item.title,
                item.sourceTitle,
                guideEp?.title,
                currentRawTitle,
            )
            // Each metadata field falls back from the addon item to the guide episode to the
            // current item, taking the first non-null value.
            parsedItems[idx] = item.copy(
                title = resolved,
                artwork = item.artwork ?: guideEp?.artwork ?: currentRaw?.artwork,
                description = item.description ?: guideEp?.description ?: currentRaw?.description,
                rating = item.rating ?: guideEp?.rating ?: currentRaw?.rating,
            )
        }

        // Single-item playlist: keep the current title unless it is blank
        if (parsedItems.size == 1 && parsedItems[0].season == null && shouldRestore && currentItem != null) {
            // Applies only to a single item without a season whose episode is kept, such as a
            // movie. The current title wins unless it is blank, and missing fields are filled from
            // the current item.
            val addonItem = parsedItems[0]
            parsedItems[0] = addonItem.copy(
                title = if (currentItem.title.isNullOrBlank()) addonItem.title else currentItem.title,
                artwork = addonItem.artwork ?: currentItem.artwork,
                description = addonItem.description ?: currentItem.description,
                rating = addonItem.rating ?: currentItem.rating
            )
        }

        // Determine startIndex within the new playlist
        val actualStartIndex = when {
            // A one-item playlist always starts at 0, even if its episode differs from the target.
            parsedItems.size == 1 -> 0
            effectiveSeason != null && effectiveEpisode != null -> {
                // With no exact match, the fallback is the first item with a nonzero season and an
                // episode. For example, items [S0E1, S1E1] with target S3E1 start at index 1, show
                // a toast and disable resume.
                val found = parsedItems.indexOfFirst { it.season == effectiveSeason && it.episode == effectiveEpisode }
                if (found >= 0) found
                else {
                    // Requested episode not in addon's response — land on first episode
                    val fallback = parsedItems.indexOfFirst { it.season != null && it.season != 0 && it.episode != null }
                        .takeIf { it >= 0 } ?: 0
                    android.widget.Toast.makeText(activity, "S${effectiveSeason}E${effectiveEpisode} not in this source — playing from the start", android.widget.Toast.LENGTH_LONG).show()
                    shouldRestore = false
                    fallback
                }
            }
            currentItem != null -> {
                // A title match counts as the same content and enables resume. Otherwise the old
                // index is clamped, e.g. index 5 in a 3-item list becomes 2.
                val byTitle = parsedItems.indexOfFirst { !it.title.isNullOrEmpty() && it.title == currentItem.title }
                if (byTitle >= 0) { shouldRestore = true; byTitle }
                else { shouldRestore = false; host.currentIndex.coerceIn(0, parsedItems.lastIndex) }
            }
            else -> { shouldRestore = false; 0 }
        }

        // Only inject resume position for the preserved current episode.
        if (shouldRestore && resumePosition > 0 && actualStartIndex in parsedItems.indices) {
            // startPositionMs on the item carries the resume position into playItem for this entry
            // only.
            parsedItems[actualStartIndex] = parsedItems[actualStartIndex].copy(startPositionMs = resumePosition)
        }

        // The source index, badge and browser are updated before the payload changes, so the UI
        // reflects the new source while the playlist is rebuilt.
        host.currentStremioSourceIndex = startIndex
        switcher.updateStremioQualityBadge()
        host.sourceBrowser?.render()
        // Stop PikPak background retry before replacing episodes
        host.cancelPikPakRetry()

        // Replace items in payload
        payload.items.clear(); payload.items.addAll(parsedItems)
        // The old shuffle bag refers to indices of the replaced list, so it is emptied.
        host.shuffleBag.clear()
        rebuildNavigationMaps(payload, contentType)

        // currentIndex must point into the new list before the playlist content is rebuilt and
        // metadata requested.
        host.currentIndex = actualStartIndex
        host.rebuildPlaylistContent()
        host.requestMetadataFromFlutter()

        // Update title to show new source name
        host.stremioSources.getOrNull(startIndex)?.let { host.titleView.text = it.displayTitle }
        // The flag is set when there is no failover cursor or it is committed; it stays untouched
        // while startup failover is still probing.
        if (host.startupFailoverCursor?.committed != false) {
            host.percentSeekApplied = true
        }
        // During a manual switch, this records that media was replaced and which URL is being
        // tried.
        if (host.manualSourceSwitchSnapshot != null) {
            host.manualSourceMediaReplaced = true
            host.manualSourceCandidateUrl = parsedItems.getOrNull(actualStartIndex)?.url
        }
        host.playItem(actualStartIndex, shouldRestore, autoPlay, pendingShufflePlaybackAttempt)

        // Uncommitted failover and manual switches return before the watch call, so they never
        // start a switch watch here.
        if (host.startupFailoverCursor?.committed == false || host.manualSourceSwitchSnapshot != null) {
            return
        }

        switcher.watchSourceSwitchOutcome(startIndex)
    }

    /** Switch to a Stremio addon source, preserving playback position. */
    fun switchToStremioSource(url: String, sourceIndex: Int, mimeType: String? = null, discoveryDone: Boolean = false) {
        // An IPTV channel backed by a Stremio key is switched by the IPTV controller instead.
        if (host.isIptvMode && host.iptvChannelStartController.iptvStremioChannelKey != null) {
            host.iptvChannelStartController.switchToIptvStremioSource(url, sourceIndex)
            return
        }

        val source = host.stremioSources.getOrNull(sourceIndex)
        val headers = source?.httpHeaders ?: emptyMap()
        // When discovery is needed, this call ends and re-enters from the callback with the
        // resolved MIME type; discoveryDone=true keeps it from looping.
        if (!discoveryDone && ProtectedStreamHttp.needsDiscovery(url, headers)) {
            host.discoverProtectedMime(url, headers) { resolvedMimeType ->
                switchToStremioSource(url, sourceIndex, resolvedMimeType, discoveryDone = true)
            }
            return
        }

        // Invalidate any in-flight media preparation from the previous source.
        host.mediaPreparationGeneration++

        // Capture current position before switching
        val currentPos = host.player?.currentPosition ?: 0L
        // The hold timestamp is armed only when a held position exists; otherwise the live
        // position is used and nothing is armed.
        val resumePosition = host.heldResumePositionMs(currentPos)?.also {
            host.resumeHoldArmedAtMs = SystemClock.elapsedRealtime()
        } ?: currentPos

        // Get HTTP headers for this source
        val sourceHeaders = host.stremioSources.getOrNull(sourceIndex)?.httpHeaders ?: emptyMap()

        // Pairs the URL's origin key, or an empty set when none can be derived, with this source's
        // headers.
        host.activeVodHeaders = Pair(
            originKey(Uri.parse(url))?.let { setOf(it) }.orEmpty(),
            sourceHeaders,
        )
        val currentItem = host.payload?.items?.getOrNull(host.currentIndex)
        // Rewrites the current payload item so later rebuilds and retries use the new URL, headers
        // and MIME type.
        if (currentItem != null) {
            host.payload?.items?.set(
                host.currentIndex,
                currentItem.copy(
                    url = url,
                    httpHeaders = sourceHeaders,
                    mimeType = mimeType
                )
            )
        }

        host.currentStremioSourceIndex = sourceIndex
        switcher.updateStremioQualityBadge()
        host.sourceBrowser?.render()
        // Stop PikPak background retry before replacing media
        host.cancelPikPakRetry()

        // Build and set MediaSource
        val audioUrl = host.payload?.items?.getOrNull(host.currentIndex)?.audioUrl
        // A separate audio URL needs a merged source; otherwise a plain MediaItem is built below.
        val mediaSource = if (!audioUrl.isNullOrEmpty()) {
            host.buildMergedSource(url, audioUrl)
        } else null

        if (host.manualSourceSwitchSnapshot != null) {
            host.manualSourceMediaReplaced = true
            host.manualSourceCandidateUrl = url
        }

        val isPikPak = url.contains("mypikpak.com")
        // Subtitle readiness is reset on both branches before the player's media changes.
        if (mediaSource != null) {
        host.subtitleTrackReadiness.onMediaReplacement()
        host.player?.setMediaSource(mediaSource)
        } else host.subtitleTrackReadiness.onMediaReplacement()

        if (mediaSource == null) {
            host.player?.setMediaItem(
                MediaItem.Builder()
                    .setUri(url)
                    .setMimeType(mimeType)
                    .build()
            )
        }
        // The order is prepare, then seek, then play, so the restored position applies to the new
        // media.
        host.player?.prepare()

        // Restore position
        if (resumePosition > 0) {
            host.player?.seekTo(resumePosition)
        }
        host.player?.play()
        // The same watch rule as the playlist path: skipped while failover is uncommitted or a
        // manual switch is pending.
        if (host.startupFailoverCursor?.committed != false && host.manualSourceSwitchSnapshot == null) {
            switcher.watchSourceSwitchOutcome(sourceIndex)
        }

        // Update title
        val titleSource = host.stremioSources.getOrNull(sourceIndex)
        titleSource?.let { host.titleView.text = it.displayTitle }

        // Start PikPak retry monitoring after play()
        if (isPikPak) {
            // The new id makes older retry loops stale; the loop gets myRetryId to compare against
            // the host's current value.
            host.pikPakRetryId++
            val myRetryId = host.pikPakRetryId
            host.pikPakRetryCount = 0
            host.isPikPakRetrying = false
            host.hidePikPakRetryOverlay()

            // A synthetic item for the retry loop carrying the source's URL, size and resume
            // position.
            val pikPakItem = PlaybackItem(
                id = "stremio_source_$sourceIndex",
                title = titleSource?.displayTitle ?: "",
                url = url,
                index = sourceIndex,
                sizeBytes = titleSource?.sizeBytes,
                provider = "pikpak",
                startPositionMs = resumePosition
            )
            host.attemptPikPakPlaybackLoop(pikPakItem, 0, myRetryId)
        }
    }
}
