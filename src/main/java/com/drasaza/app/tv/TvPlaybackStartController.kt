/*
 * Starts playback of a chosen playlist entry on the activity's ExoPlayer, reading and writing all
 * shared player and UI state through the Host interface. playItem resets per-item state and picks
 * a start position, then passes the item to resolveAndPlay when its URL is blank, or to
 * startPlayback when it has one. startPlayback may first probe a MIME type asynchronously, then
 * takes either the retry-driven path or the direct path, and the direct path can merge separate
 * video and audio URLs. The counter mediaPreparationGeneration is bumped by playItem and by the
 * MIME probe, so late async callbacks can tell that a newer preparation has replaced theirs and
 * drop their result. playStremioTvPlaybackMap is a separate entry point that swaps the payload for
 * one tuned channel item and plays its stream directly.
 */
package com.drasaza.app.tv

import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.SubtitleView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * The activity serves as the Context for data source factories and toasts. Host fields are mutated
 * in place, and coroutine results come back on the main dispatcher, so every state write here
 * happens on the main thread.
 */
class TvPlaybackStartController(
    private val activity: AppCompatActivity,
    private val host: Host
) {

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings, so a crashing probe
     * cannot stop later probes. Only the network call inside discoverProtectedMime moves to the IO
     * dispatcher.
     */
    internal val mediaPreparationScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * The navigator receives this controller, so it can read and reset pendingShufflePlayback and
     * call back into the play paths.
     */
    internal val navigator = TvPlaybackNavigator(activity, host, this)
    /**
     * Cleared by playItem before each new start, and by startPlayback once the attempt is no
     * longer current. The play paths set mediaStarted on it just before handing media to the
     * player.
     */
    internal var pendingShufflePlayback: AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt? = null
    /**
     * Async work captures this value and later compares it with the live one. For example,
     * playItem sets it to 5 and a resolve request captures 5; if another playItem runs before the
     * reply, the counter is 6 and the reply is ignored.
     */
    internal var mediaPreparationGeneration = 0

    // This controller owns the domain orchestration behind playback starts: selecting an item,
    // discovering protected media metadata, choosing the source-resolution path, and applying the
    // resolved stream to the Activity-owned ExoPlayer.

    interface Host {
        val payload: PlaybackPayload?
        val player: ExoPlayer?
        val protectedStreamClient: OkHttpClient?
        var currentIndex: Int
        /**
         * Written by updateStremioSourcesFromPlaybackMap, clamped to the bounds of stremioSources.
         */
        var currentStremioSourceIndex: Int
        /**
         * Captured before resolution and MIME probing, so results that arrive after a newer source
         * resolution can be discarded.
         */
        val stremioResolutionToken: Int
        val isStremioTvMode: Boolean
        val isIptvMode: Boolean
        /**
         * Consumed by playItem: it is read once to choose a 0:00 start and then cleared.
         */
        var isAutoAdvancing: Boolean
        /**
         * While latched, playItem swallows auto-advance calls, and startPlayback refuses to start
         * media.
         */
        var sleepStopLatched: Boolean
        var hasEverBeenReady: Boolean
        var maxStableDurationMs: Long
        var lastRealPositionMs: Long
        var percentSeekApplied: Boolean
        var pendingSeekMs: Long
        var pendingItemTraktPercent: Double
        /**
         * Holds the protected media origins and the HTTP headers for the item being prepared. It
         * is overwritten on every start, and when a shuffle attempt is restored.
         */
        var activeVodHeaders: Pair<Set<String>, Map<String, String>>?
        var continuousShuffleEnabled: Boolean
        val hasPlaylistResolver: Boolean
        val hasAdjacentEpisodeResolver: Boolean
        val customShuffleEpisodes: List<ShuffleEpisode>?
        val progressHandler: Handler
        fun guideAdjacent(payload: PlaybackPayload, item: PlaybackItem?, delta: Int): SeasonEpisode?
        val stremioSources: MutableList<StremioSource>
        val subtitleOverlay: SubtitleView

        val stremioSourceBadge: View?
        val skipSegmentController: TvSkipSegmentController
        val subtitleSourcesController: TvSubtitleSourcesController
        val controlsDockController: TvControlsDockController
        val stremioTvGuideController: TvStremioTvGuideController
        val ottSkinInstalled: Boolean
        val playlistController: com.drasaza.app.tv.TvPlaylistOverlayController
        val subtitleTrackReadiness: com.drasaza.app.tv.SubtitleTrackReadiness
        val startupGateController: TvStartupGateController
        val sourceFetchController: TvSourceFetchController
        val sourceSwitchController: TvSourceSwitchController
        val controlsOverlayController: TvControlsOverlayController
        val statusPillController: TvStatusPillController
        val upNextController: TvUpNextController
        val pikPakRetryController: TvPikPakRetryController
        fun hideBufferingIndicator()
        fun releaseResumeHold()
        fun restartProgressUpdates()
    }

    /**
     * Validates the request, resets per-item state on the host and collaborators, and then either
     * resolves a blank URL or starts playback at once. When the latch swallows an auto-advance, or
     * the index is out of bounds, it returns after bumping the generation, which still cancels
     * older pending work.
     */
    fun playItem(
        position: Int,
        forceRestart: Boolean = false,
        startFromBeginning: Boolean = false,
        shuffleAttempt: AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt? = null
    ) {
        // A stale shuffle attempt exits before any state is touched, so it neither bumps the
        // generation nor changes the current index.
        if (shuffleAttempt != null && !navigator.shuffleAttemptCurrent(shuffleAttempt)) return
        // Captured before currentIndex changes, so the restore lambda can put back the item that
        // was playing before this attempt.
        val restorePosition = host.currentIndex
        shuffleAttempt?.also {
            if (it.restorePreparation == null) {
                // Set only once per attempt. A retried play of the same attempt keeps the first
                // restore target instead of pointing back at its own item.
                it.restorePreparation = {
                    host.currentIndex = restorePosition
                    host.payload?.items?.getOrNull(restorePosition)?.let { restoredItem ->
                        host.activeVodHeaders = Pair(
                            buildProtectedMediaOrigins(listOf(restoredItem)),
                            restoredItem.httpHeaders
                        )
                    }
                    navigator.updateCatalogEpisodeControls()
                }
            }
        }
        // Any earlier shuffle attempt is forgotten here. A new attempt is tracked through the
        // navigator instead.
        pendingShufflePlayback = null
        // The increment invalidates pending resolve and MIME callbacks captured under the previous
        // value.
        val generation = ++mediaPreparationGeneration
        shuffleAttempt?.also {
            // Stamps the attempt with this generation, so the navigator can link it to this
            // particular preparation.
            it.navigation = generation
            navigator.watchShufflePlayback(it)
        }

        // An auto-advance while the latch is set is dropped and the latch stays on. An explicit
        // play clears the latch and continues.
        if (host.sleepStopLatched) {
            if (host.isAutoAdvancing) {
                host.isAutoAdvancing = false
                return
            }
            host.sleepStopLatched = false
        }
        // Without a payload nothing can play, and host state is left as it was.
        val payload = host.payload ?: return
        // The range is checked before any reset, so an invalid index leaves the current item's UI
        // and seek state unchanged.
        if (position < 0 || position >= payload.items.size) {
            Log.e("AndroidTvPlayer", "playItem - index out of bounds! index: $position, size: ${payload.items.size}")
            return
        }
        // Stale source-switch feedback is dropped before the new item starts.
        host.sourceSwitchController.dropStaleSourceSwitchFeedback()

        // Reset first frame tracking
        host.hasEverBeenReady = false
        // Cleared together with hasEverBeenReady, so stability tracking for the new stream starts
        // from zero.
        host.maxStableDurationMs = 0L
        host.lastRealPositionMs = 0L

        // Hide buffering indicator from previous video
        host.hideBufferingIndicator()

        // Hide post-playback overlays
        host.upNextController.hideUpNextCard()
        // Skip-segment state belongs to the previous item and would otherwise carry over.
        host.skipSegmentController.resetSkipSegmentState()

        // Cancel any active PikPak retry
        host.pikPakRetryController.cancelPikPakRetry()

        // Set before updateCatalogEpisodeControls, which then reflects the new position.
        host.currentIndex = position
        navigator.updateCatalogEpisodeControls()

        val item = payload.items[position]
        // Headers are set here even when the URL is blank, so the resolve step already runs with
        // the new item's origins.
        host.activeVodHeaders = Pair(
            buildProtectedMediaOrigins(listOf(item)),
            item.httpHeaders
        )

        // Detect auto-advance BEFORE clearing the flag
        val isAutoAdvance = host.isAutoAdvancing
        // Example: an item with startPositionMs 0 and resumePositionMs 90000 resumes at 90000 on a
        // manual pick, but starts at 0 when this flag was set or startFromBeginning is true.
        // forceRestart does not change the seek value, only the percent below.
        host.isAutoAdvancing = false  // Clear flag (consume it)

        // Release any resume hold
        host.releaseResumeHold()

        // Set pending seek position
        // Auto-advanced episodes and explicit restarts start at 0:00
        host.pendingSeekMs = if (isAutoAdvance || startFromBeginning) 0 else item.startPositionMs.takeIf { it > 0 } ?: item.resumePositionMs

        // Capture Trakt percent for resume fallback
        // Skip for auto-advance, forced restarts and starts from the beginning
        host.pendingItemTraktPercent = when {
            // Each of the three start modes zeroes the fallback percent. Otherwise a null
            // traktProgressPercent also becomes 0.0.
            isAutoAdvance -> 0.0
            forceRestart -> 0.0
            startFromBeginning -> 0.0
            else -> item.traktProgressPercent ?: 0.0
        }

        // A blank URL still needs resolution before playback
        if (item.url.isBlank()) {
            // Resolve on demand
            resolveAndPlay(position, item)
            // resolveAndPlay calls startPlayback itself once a URL arrives, so the direct start
            // below must be skipped.
            return
        }

        // Regular playback flow (URL already present)
        startPlayback(item, false)
    }

    /**
     * Tunes a guide channel to a resolved stream. It rebuilds the payload as a single item,
     * refreshes the source list and badges, resets subtitle, seek and stability state, and plays
     * streamUrl as a plain media item with no MIME probe or merge.
     */
    fun playStremioTvPlaybackMap(
        channel: com.drasaza.app.tv.StremioTvGuideChannel,
        result: Map<*, *>,
        streamUrl: String,
        title: String,
        torrentReady: Boolean,
    ) {
        // A missing or non-numeric value yields 0.0. The value is stored on the payload after the
        // payload has been replaced.
        val startAtPercent = (result["startAtPercent"] as? Number)?.toDouble() ?: 0.0

        // Update guide channel output data
        channel.updateStremioTvGuideChannelData(result)

        // Replace the payload with the tuned channel item.
        replacePayloadWithStremioTvItem(channel, result, streamUrl, title)

        // Update stremio sources for quality switching
        updateStremioSourcesFromPlaybackMap(result)

        // Update source badge
        host.stremioTvGuideController.updateStremioTvGuideHeader()
        // Runs after the source list is refreshed, so the badge reflects the new sources.
        host.sourceSwitchController.updateStremioQualityBadge()

        // With the OTT skin installed toggle its sources button, otherwise the native badge.
        if (host.ottSkinInstalled) {
            // With the skin installed the native badge is left untouched, and only the skin's
            // button is shown or hidden.
            host.controlsDockController.ottSourcesButton?.visibility =
                if (host.stremioSources.isNotEmpty()) View.VISIBLE else View.GONE
        } else if (host.stremioSources.isNotEmpty()) {
            host.stremioSourceBadge?.visibility = View.VISIBLE
        } else {
            host.stremioSourceBadge?.visibility = View.GONE
        }

        // Reset subtitle state before starting new stream
        host.subtitleSourcesController.resetSubtitleState()
        host.subtitleSourcesController.clearStremioLoadingState()

        // Cancel any PikPak retry operations from previous stream
        host.pikPakRetryController.cancelPikPakRetry()

        // Apply percent-based seek for player
        host.payload?.startAtPercent = startAtPercent
        // Clearing the flag lets the stored startAtPercent be applied once for the new stream. The
        // ms seek and the percent fallback are zeroed so they cannot compete with it.
        host.percentSeekApplied = false  // Reset flag for new stream
        host.pendingSeekMs = 0L
        host.pendingItemTraktPercent = 0.0
        // Releases any resume hold left from the previous stream before the new media starts.
        host.releaseResumeHold()

        // Reset stability tracking
        host.hasEverBeenReady = false
        // Cleared together with hasEverBeenReady, so stability tracking starts fresh for the tuned
        // stream.
        host.maxStableDurationMs = 0L
        host.lastRealPositionMs = 0L

        // Build and play new media
        val mediaMetadata = MediaMetadata.Builder()
            .setTitle(title)
            .build()

        // Only the title metadata and the URI are set, with no MIME type.
        val mediaItem = MediaItem.Builder()
            .setUri(streamUrl)
            .setMediaMetadata(mediaMetadata)
            .build()

        // Use direct media item for StremioTV
        host.player?.apply {
            // Keep subtitle readiness closed for the replaced media.
            host.subtitleTrackReadiness.onMediaReplacement()
            // onMediaReplacement runs before setMediaItem, so subtitle readiness is already closed
            // when the new media arrives.
            setMediaItem(mediaItem)
            prepare()
            playWhenReady = true
            play()
        }

        // Update title and subtitles for the current item
        val currentItem = host.payload?.items?.getOrNull(host.currentIndex) ?: PlaybackItem(
            id = "stremio_tv:${channel.id}",
            title = title,
            url = streamUrl,
            season = (result["contentSeason"] as? Number)?.toInt(),
            episode = (result["contentEpisode"] as? Number)?.toInt(),
            addedAtMillis = System.currentTimeMillis()
        )
        // Reads the item back from the replaced payload. The fallback item is built only when
        // there is no payload.
        host.controlsOverlayController.identity.updateTitle(currentItem)
        host.subtitleSourcesController.fetchStremioSubtitles(currentItem)

        // Update adapter to show playing state
        channel.isSwitchingChannel = false
        // The whole list is refreshed, so the channel whose switching flag was just cleared is
        // redrawn.
        host.stremioTvGuideController.stremioTvChannelAdapter?.notifyDataSetChanged()

        // The guide stays open when the stream is not yet ready.
        if (torrentReady) {
            host.stremioTvGuideController.hideGuideWhenReady()
        }
    }

    /** Replace the playback payload with a single StremioTV item. */
    private fun replacePayloadWithStremioTvItem(
        channel: com.drasaza.app.tv.StremioTvGuideChannel,
        result: Map<*, *>,
        streamUrl: String,
        title: String,
    ) {
        // Missing or wrongly typed entries become null. A null content type is stored as an empty
        // string below.
        val imdbId = result["contentImdbId"] as? String
        val contentType = result["contentType"] as? String
        val season = (result["contentSeason"] as? Number)?.toInt()
        val episode = (result["contentEpisode"] as? Number)?.toInt()

        // Build fresh PlaybackItem
        host.controlsOverlayController.identity.ottShowName = null
        // The show name is cleared even when there is no payload to replace.
        val payload = host.payload ?: return
        // The previous item is read before the list is cleared. Artwork and rating fall back to it
        // when the channel has none, and description and provider are copied from it.
        val oldItem = payload.items.getOrNull(host.currentIndex)
        val stremioTvItem = PlaybackItem(
            id = "stremio_tv:${channel.id}",
            title = title,
            url = streamUrl,
            season = season,
            episode = episode,
            artwork = channel.nowPlayingPoster ?: oldItem?.artwork,
            description = oldItem?.description,
            addedAtMillis = System.currentTimeMillis(),
            rating = channel.nowPlayingRating ?: oldItem?.rating,
            provider = oldItem?.provider,
            originalUrl = streamUrl,
            sourceTitle = title
        )

        // The payload's list and maps are edited in place rather than replaced. Episode maps and
        // collection groups are emptied so navigation cannot point at items that no longer exist.
        with(payload) {
            items.clear()
            items.add(stremioTvItem)
            this.contentType = contentType ?: ""
            this.imdbId = imdbId
            nextEpisodeMap = emptyMap()
            prevEpisodeMap = emptyMap()
            collectionGroups = null
            perItemImdbIds.clear()
            // Only index 0 gets an id, matching the single item now in the list.
            imdbId?.let { perItemImdbIds[0] = it }
        }

        // The index is reset only after the list holds exactly one item, so it always points at
        // the new entry.
        host.currentIndex = 0
    }

    /**
     * A stale shuffle attempt is abandoned here. Otherwise, a protected URL with no MIME type is
     * probed first, and only then is the item handed to the retry path or the direct path.
     */
    private fun startPlayback(item: PlaybackItem, fromProtectedMimeDiscovery: Boolean = false) {
        // An attempt that is no longer current has its preparation undone and is dropped before
        // any media is touched.
        pendingShufflePlayback?.also {
            if (!navigator.shuffleAttemptCurrent(it)) {
                navigator.restoreShufflePreparation(it)
                pendingShufflePlayback = null
                return
            }
        }
        // Probing is skipped in IPTV mode, when the MIME type is known, and on the re-entry after
        // a probe, so each item is probed at most once per start.
        if (!host.isIptvMode && !fromProtectedMimeDiscovery && item.mimeType == null &&
            ProtectedStreamHttp.needsDiscovery(item.url, item.httpHeaders)
        ) {
            // The callback may run after the user has moved on, so it checks that the current item
            // still has the probed URL.
            discoverProtectedMime(item.url, item.httpHeaders) { mimeType ->
                val current = host.payload?.items?.getOrNull(host.currentIndex)
                if (current != null && current.url == item.url) {
                    val discovered = current.copy(mimeType = mimeType)
                    // The discovered MIME type is written back into the payload, so later reads of
                    // the current item carry it.
                    host.payload?.items?.set(host.currentIndex, discovered)
                    // The flag is set even when the probe returned null, which prevents a second
                    // probe of the same item.
                    startPlayback(discovered, fromProtectedMimeDiscovery = true)
                }
            }
            return
        }
        val origins = buildProtectedMediaOrigins(listOf(item))
        // Headers are refreshed from the item actually being played, which may be the resolved
        // copy or the probed copy.
        host.activeVodHeaders = Pair(origins, item.httpHeaders)
        // The latch is checked only after resolution and probing, so a sleep stop that arrives
        // during those waits still blocks the start.
        if (host.sleepStopLatched) return

        val provider = item.provider
        // The provider match ignores case, and a URL pattern match also selects the retry path.
        val isPikPakVideo =
            "pikpak".equals(provider, ignoreCase = true) || item.url.contains("mypikpak.com")

        if (isPikPakVideo) {
            playPikPakVideoWithRetry(item)
        } else {
            playMediaDirect(item)
        }
    }

    /**
     * Rebuilds the host's source list from the playback map. When the map has no source list at
     * all, the existing sources and index are left untouched.
     */
    private fun updateStremioSourcesFromPlaybackMap(result: Map<*, *>) {
        val sourcesData = result["stremioSources"] as? List<*>
        val currentSourceIndex = (result["stremioCurrentSourceIndex"] as? Number)?.toInt() ?: 0

        if (sourcesData != null) {
            host.stremioSources.clear()
            // Entries that are not maps are skipped, but each source keeps its original list
            // position as its index.
            sourcesData.forEachIndexed { index, sourceMap ->
                if (sourceMap is Map<*, *>) {
                    host.stremioSources.add(StremioSource.fromMap(sourceMap, index))
                }
            }
            // Example: with 3 sources and a requested index of 7, the index becomes 2. With no
            // valid entries, lastIndex is -1, so it is clamped to 0.
            val lastSourceIndex = host.stremioSources.lastIndex.coerceAtLeast(0)
            host.currentStremioSourceIndex = currentSourceIndex.coerceIn(0, lastSourceIndex)
            host.sourceSwitchController.setupStremioSources()
        }
    }

    /**
     * Starts a new retry session, plays the item without a MIME type or merge, then hands it to
     * the retry loop tagged with this session's id.
     */
    private fun playPikPakVideoWithRetry(item: PlaybackItem) {
        // Reset subtitle state before starting new stream
        host.subtitleSourcesController.resetSubtitleState()

        // Start a new retry session
        host.pikPakRetryController.pikPakRetryId++
        val currentRetryId = host.pikPakRetryController.pikPakRetryId
        // The retry session is reset before the null-player check, so an early return still leaves
        // a fresh session with its overlay hidden.
        host.pikPakRetryController.pikPakRetryCount = 0
        host.pikPakRetryController.isPikPakRetrying = false
        host.pikPakRetryController.hidePikPakRetryOverlay()

        // Check if player is null
        if (host.player == null) {
            // The retry loop is not started when there is no player.
            Log.e("AndroidTvPlayer", "PikPak: Player is null, cannot attempt playback")
            return
        }

        // Clear old subtitles
        host.subtitleOverlay.setCues(emptyList())

        // Set media item
        val mediaMetadata = MediaMetadata.Builder()
            .setTitle(item.title)
            .setArtist(item.seasonEpisodeLabel())
            .setDescription(item.description ?: host.payload?.subtitle ?: host.payload?.title)
            .build()

        // Unlike the direct path, no MIME type or merged source is used here.
        val mediaItem = MediaItem.Builder()
            .setUri(item.url)
            .setMediaMetadata(mediaMetadata)
            .build()

        // mediaStarted is marked only when a player exists, and before the media is replaced.
        host.player?.apply {
            pendingShufflePlayback?.mediaStarted = true
            host.subtitleTrackReadiness.onMediaReplacement()
            setMediaItem(mediaItem)
            prepare()
            play()
        }

        // Update UI
        host.controlsOverlayController.identity.updateTitle(item)
        // Runs after the media is set, so the playlist highlight and the progress updates follow
        // the new item.
        host.playlistController.playlistAdapter?.setActiveIndex(host.currentIndex)
        host.restartProgressUpdates()

        // Fetch subtitles
        host.subtitleSourcesController.fetchStremioSubtitles(item)

        // Start PikPak retry loop
        host.pikPakRetryController.attemptPikPakPlaybackLoop(item, 0, currentRetryId)
    }

    /**
     * Plays the item through a merged video and audio source when both URLs exist and the build
     * succeeds, and otherwise through a single media item.
     */
    private fun playMediaDirect(item: PlaybackItem) {
        // Reset subtitle state before starting new stream
        host.subtitleSourcesController.resetSubtitleState()

        val mediaMetadata = MediaMetadata.Builder()
            .setTitle(item.title)
            .setArtist(item.seasonEpisodeLabel())
            .setDescription(item.description ?: host.payload?.subtitle ?: host.payload?.title)
            .build()

        // Passes the discovered or preset MIME type, which may be null.
        val mediaItem = MediaItem.Builder()
            .setUri(item.url)
            .setMimeType(item.mimeType)
            .setMediaMetadata(mediaMetadata)
            .build()

        // A null result falls back to the plain media item below.
        val playMediaSource = buildMergedSourceOrNull(item, mediaItem)

        host.player?.apply {
            pendingShufflePlayback?.mediaStarted = true
            // Both branches close subtitle readiness before the player's media is replaced.
            if (playMediaSource != null) {
                host.subtitleTrackReadiness.onMediaReplacement()
                setMediaSource(playMediaSource)
            } else {
                host.subtitleTrackReadiness.onMediaReplacement()
                setMediaItem(mediaItem)
            }
            prepare()
            playWhenReady = true
            play()
        }

        host.controlsOverlayController.identity.updateTitle(item)
        host.playlistController.playlistAdapter?.setActiveIndex(host.currentIndex)
        host.restartProgressUpdates()

        // Fetch subtitles from Stremio addons
        host.subtitleSourcesController.fetchStremioSubtitles(item)
    }

    /**
     * Returns null when either URL is null or empty, or when building the sources throws. The
     * caller then plays the single URL instead.
     */
    private fun buildMergedSourceOrNull(
        item: PlaybackItem,
        videoMediaItem: MediaItem
    ): MergingMediaSource? {
        val videoUrl = item.hdVideoUrl
        val audioUrl = item.audioUrl
        if (videoUrl.isNullOrEmpty() || audioUrl.isNullOrEmpty()) return null

        return try {
            // Cross-protocol redirects are allowed, so HTTP to HTTPS hops are followed. No item
            // headers are attached to this factory.
            val httpFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
            val dsFactory = DefaultDataSource.Factory(activity, httpFactory)
            val videoSource = ProgressiveMediaSource.Factory(dsFactory)
                .createMediaSource(videoMediaItem.buildUpon().setUri(videoUrl).build())
            val audioSource = ProgressiveMediaSource.Factory(dsFactory)
                .createMediaSource(MediaItem.fromUri(audioUrl))
            // Period time offsets are aligned and both sources are clipped to the same duration,
            // so video and audio play as one timeline.
            MergingMediaSource(
                /* adjustPeriodTimeOffsets = */ true,
                /* clipDurations = */ true,
                videoSource,
                audioSource
            )
        } catch (error: Exception) {
            // The error is logged, and null tells the caller to use the single-URL fallback.
            Log.w("AndroidTvPlayer", "merge build failed, using muxed fallback", error)
            null
        }
    }

    /**
     * Builds the same merged pair as buildMergedSourceOrNull, but from bare URLs, so the video
     * side has no title metadata and no MIME type.
     */
    internal fun buildMergedSource(videoUrl: String, audioUrl: String): MergingMediaSource? {
        return try {
            val httpFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
            val dsFactory = DefaultDataSource.Factory(activity, httpFactory)
            val videoSource = ProgressiveMediaSource.Factory(dsFactory)
                .createMediaSource(MediaItem.fromUri(videoUrl))
            val audioSource = ProgressiveMediaSource.Factory(dsFactory)
                .createMediaSource(MediaItem.fromUri(audioUrl))
            MergingMediaSource(
                /* adjustPeriodTimeOffsets = */ true,
                /* clipDurations = */ true,
                videoSource,
                audioSource
            )
        } catch (error: Exception) {
            Log.w("AndroidTvPlayer", "switch merge build failed, using single url", error)
            null
        }
    }

    /**
     * Asks for a stream URL for an item whose URL is blank. The callback discards replies that are
     * outdated in any of four ways, and on success plays the resolved item. On failure it tries
     * the shuffle, manual-switch and startup fallbacks in that order.
     */
    private fun resolveAndPlay(position: Int, item: PlaybackItem) {
        // The generation and shuffle attempt are captured before the request, so the callback can
        // tell whether anything newer has started since.
        val preparationGeneration = mediaPreparationGeneration
        val shuffleAttempt = pendingShufflePlayback
        // Show loading state
        host.controlsOverlayController.setResolvingState(true)

        // A generation is captured only while an uncommitted failover cursor exists. Otherwise it
        // stays null.
        val startupFailoverGeneration = host.startupGateController.startupFailoverCursor
            ?.takeIf { !it.committed }
            ?.let { host.startupGateController.startupFailoverGeneration }
        val manualSwitchIndex = host.startupGateController.manualSourceSwitchIndex
        // The resolution token is captured only for a manual switch, and it is compared again in
        // the callback.
        val manualSwitchGeneration = manualSwitchIndex?.let { host.stremioResolutionToken }
        // Only requests made during startup failover are logged here.
        if (startupFailoverGeneration != null) {
            val fields = host.startupGateController.startupSourceFields(host.currentStremioSourceIndex)
            startupLog("event=resolve route=initial_lazy generation=$startupFailoverGeneration $fields")
        }

        // Request stream from Flutter with provider parameter
        requestStreamFromFlutter(item, position) { url: String?, provider: String? ->
            if (preparationGeneration != mediaPreparationGeneration ||
                (shuffleAttempt != null && !navigator.shuffleAttemptCurrent(shuffleAttempt))
            ) {
                // The resolving indicator is left as it is, because a newer request owns it now.
                return@requestStreamFromFlutter
            }
            // A manual source switch must still be the one this request was made for
            if (manualSwitchIndex != null) {
                // Three things must all hold: the snapshot still exists, the index is unchanged,
                // and no newer resolution has bumped the token.
                val manualSwitchCurrent =
                    host.startupGateController.manualSourceSwitchSnapshot != null &&
                        host.startupGateController.manualSourceSwitchIndex == manualSwitchIndex &&
                        host.stremioResolutionToken == manualSwitchGeneration
                if (!manualSwitchCurrent) {
                    val currentToken = host.stremioResolutionToken
                    val fields = host.startupGateController.startupSourceFields(manualSwitchIndex)
                    startupLog("event=resolve_result ok=false reason=stale_manual_token captured=$manualSwitchGeneration current=$currentToken $fields")
                    return@requestStreamFromFlutter
                }
            }
            // The captured failover generation is compared with the live one through
            // isCurrentStartupGeneration.
            if (!isCurrentStartupGeneration(
                    startupFailoverGeneration,
                    host.startupGateController.startupFailoverGeneration
                )
            ) {
                val currentGeneration = host.startupGateController.startupFailoverGeneration
                val fields = host.startupGateController.startupSourceFields(host.currentStremioSourceIndex)
                startupLog("event=resolve_result ok=false reason=stale_generation captured=$startupFailoverGeneration current=$currentGeneration $fields")
                return@requestStreamFromFlutter
            }
            // The resolving state is cleared only after every staleness check has passed.
            host.controlsOverlayController.setResolvingState(false)
            if (!url.isNullOrEmpty()) {
                // A null provider keeps the item's existing provider.
                val resolvedItem = item.copy(url = url, provider = provider ?: item.provider)
                // The resolved URL is stored in the payload, so later replays of this position
                // skip resolution.
                host.payload?.items?.set(position, resolvedItem)
                if (manualSwitchIndex != null) {
                    // Recorded only for a manual switch, as the candidate URL being tried.
                    host.startupGateController.manualSourceCandidateUrl = url
                }
                startupLog(
                    "event=resolve_result ok=true route=initial_lazy " +
                        host.startupGateController.startupSourceFields(host.currentStremioSourceIndex)
                )
                // Plays the copy just stored in the payload. startPlayback may still probe its
                // MIME type.
                startPlayback(host.payload!!.items[position])
                return@requestStreamFromFlutter
            }
            startupLog(
                "event=resolve_result ok=false reason=empty_initial_resolution " +
                    host.startupGateController.startupSourceFields(host.currentStremioSourceIndex),
                true
            )
            Log.e("AndroidTvPlayer", "resolveAndPlay - URL is null or empty!")
            // A failed shuffle attempt handles the failure itself, so the manual-switch and
            // startup fallbacks are skipped.
            if (navigator.failShufflePlayback()) return@requestStreamFromFlutter
            // The toast appears only when neither the manual candidate nor the startup resolution
            // takes over the failure.
            if (!host.startupGateController.failManualSourceCandidate("initial-resolve") &&
                !host.startupGateController.failStartupResolution(host.currentStremioSourceIndex, "initial-resolve")
            ) {
                Toast.makeText(activity, "Unable to load stream", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Probes the MIME type off the main thread, then calls ready on the main thread, unless a
     * newer preparation, source resolution or shuffle attempt has taken over. On a probe failure,
     * ready receives null.
     */
    internal fun discoverProtectedMime(
        url: String,
        headers: Map<String, String>,
        ready: (String?) -> Unit
    ) {
        val shuffleAttempt = pendingShufflePlayback
        // Bumping the counter makes this probe the newest preparation, and stamps the pending
        // shuffle attempt with it.
        val generation = ++mediaPreparationGeneration
        shuffleAttempt?.navigation = generation
        // Captured so that a source resolution arriving during the probe makes the result stale.
        val retryToken = host.stremioResolutionToken
        // Runs in the main-thread scope, so the generation checks and the ready callback are on
        // the main thread.
        mediaPreparationScope.launch {
            val mimeType = withContext(Dispatchers.IO) {
                runCatching {
                    // runCatching turns any throw into a logged failure and a null MIME type, and
                    // playback is still attempted with that null.
                    ProtectedStreamHttp.discoverMimeType(host.protectedStreamClient!!, url, headers)
                }.onFailure { error ->
                    Log.w("AndroidTvPlayer", "Protected media MIME probe failed", error)
                }.getOrNull()
            }
            // Drop the result when a newer preparation or source resolution took over
            if (generation != mediaPreparationGeneration || retryToken != host.stremioResolutionToken) {
                // When the result is stale, ready is never called.
                return@launch
            }
            // The shuffle attempt is checked separately, because it can lose currency without the
            // counter changing.
            if (shuffleAttempt != null && !navigator.shuffleAttemptCurrent(shuffleAttempt)) return@launch
            ready(mimeType)
        }
    }

}
