/*
 * Shows a skip button for the intro or credits of a series episode during TV playback, and seeks
 * past the segment when the button is used. updateSkipSegmentState is the entry point. It builds a
 * request key from the payload, the current item and the duration, then calls ensureSkipSegments
 * to load segments from the cache or a background fetch. It passes the segment under the playhead
 * to presentSkipSegment. A generation counter and the loading and loaded keys decide whether a
 * finished fetch is still wanted, and resetSkipSegmentState clears all of this state.
 */
package com.drasaza.app.tv

import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TvSkipSegmentController(
    private val activity: AppCompatActivity,
    private val host: Host
) {

    /**
     * Read afresh on every call, so visibility, payload and player changes on the owning screen
     * take effect on the next update.
     */
    interface Host {
        val player: ExoPlayer?
        val playerView: PlayerView
        val hasEverBeenReady: Boolean
        val currentIndex: Int
        val skipSegmentsEnabled: Boolean
        val isIptvMode: Boolean
        val payload: PlaybackPayload?
        val skipSegmentProviderId: String
        val skipSegmentButton: AppCompatButton
        val seekFeedbackManager: SeekFeedbackManager
        val seekFeedbackManagerBound: Boolean
        val skipSegmentButtonBound: Boolean
        val controlsMenuVisible: Boolean
        val playlistVisible: Boolean
        val seekbarVisible: Boolean
        val upNextVisible: Boolean
        val subtitlePanel: SubtitlePanelController?
        val unifiedMenu: UnifiedMenuController?
        val sourceBrowser: TvSourceBrowserController?
        val syncOverlay: SubtitleSyncOverlayController?
        val linePickerOverlay: SubtitleLinePickerController?

        fun releaseResumeHold()
    }

    /**
     * Runs on the main dispatcher, so fetch results update fields and views on the UI thread. The
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    val skipSegmentScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    var skipSegmentFetchJob: Job? = null
    private var loadedSkipSegmentKey: String? = null
    private var loadingSkipSegmentKey: String? = null
    /**
     * Incremented whenever a fetch starts or is abandoned. A fetch whose captured value no longer
     * matches discards its result.
     */
    var skipSegmentFetchGeneration = 0
    /**
     * mutableMapOf keeps insertion order, so the eviction in ensureSkipSegments removes the oldest
     * stored key.
     */
    val skipSegmentCache = mutableMapOf<String, TvSkipSegments>()
    private var skipSegments = TvSkipSegments.EMPTY
    private var activeSkipSegment: TvSkipSegment? = null
    /**
     * Records which segment has already been offered focus, so focus is requested once per segment
     * and not on every position update.
     */
    private var skipFocusOfferedKey: String? = null

    /**
     * Returns null unless the provider is enabled and supported, the content is a series, the IMDb
     * id matches the pattern, and the current item has a season of at least 0 and an episode of at
     * least 1.
     */
    private fun currentSkipSegmentRequest(durationMs: Long): SkipSegmentRequest? {
        if (!host.skipSegmentsEnabled || !TvSkipSegmentClients.supports(host.skipSegmentProviderId)) return null
        if (host.isIptvMode || durationMs <= 0L || durationMs == C.TIME_UNSET) return null

        val payload = host.payload ?: return null
        if (payload.contentType.lowercase(Locale.US) != "series") return null
        val imdbId = payload.imdbId?.trim()?.takeIf { IMDB_ID_REGEX.containsMatchIn(it) } ?: return null
        val item = payload.items.getOrNull(host.currentIndex) ?: return null
        val season = item.season?.takeIf { it >= 0 } ?: return null
        val episode = item.episode?.takeIf { it >= 1 } ?: return null
        // Integer division truncates, so 2,580,999 ms becomes 2580. Durations under 1000 ms become
        // 0 and are rejected.
        val durationSeconds = durationMs / 1_000L
        if (durationSeconds <= 0L) return null

        val key = "${host.skipSegmentProviderId}:$imdbId:$season:$episode:$durationSeconds"
        return SkipSegmentRequest(host.skipSegmentProviderId, imdbId, season, episode, durationSeconds, key)
    }

    private fun ensureSkipSegments(request: SkipSegmentRequest) {
        // Nothing to do if this key is already shown or already being fetched.
        if (loadedSkipSegmentKey == request.key || loadingSkipSegmentKey == request.key) return

        // A cache hit is applied synchronously without starting a fetch.
        skipSegmentCache[request.key]?.let { cached ->
            skipSegments = cached
            loadedSkipSegmentKey = request.key
            return
        }

        // A fetch for a different key is in flight. Bumping the generation makes it drop its
        // result even if cancellation arrives too late.
        if (loadingSkipSegmentKey != null && loadingSkipSegmentKey != request.key) {
            skipSegmentFetchGeneration++
            skipSegmentFetchJob?.cancel()
            skipSegmentFetchJob = null
            loadingSkipSegmentKey = null
        }

        // Captured so the coroutine can tell whether a reset or a newer fetch has superseded it.
        val generation = ++skipSegmentFetchGeneration
        loadingSkipSegmentKey = request.key
        skipSegmentFetchJob = skipSegmentScope.launch {
            val fetched = try {
                withContext(Dispatchers.IO) {
                    TvSkipSegmentClients.fetch(
                        providerId = request.providerId,
                        imdbId = request.imdbId,
                        season = request.season,
                        episode = request.episode,
                        durationSeconds = request.durationSeconds
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled fetch ends instead of being stored as an empty result.
                throw e
            } catch (e: Exception) {
                // Other failures become EMPTY, which is cached like a real answer, so the key is
                // not fetched again while it stays cached.
                Log.w("SkipSegments", "${request.providerId} request failed", e)
                TvSkipSegments.EMPTY
            }

            // Superseded, so state now belongs to whoever bumped the generation.
            if (generation != skipSegmentFetchGeneration) return@launch
            val currentDuration = host.player?.duration ?: C.TIME_UNSET
            // Rechecks against the live player, because the item or duration may have changed
            // while the fetch ran.
            val currentRequest = currentSkipSegmentRequest(currentDuration)
            if (currentRequest?.key != request.key) {
                // Not stored, and no longer loading, so the same key can be fetched again later.
                loadingSkipSegmentKey = null
                skipSegmentFetchJob = null
                return@launch
            }

            // Caps the cache at 64 entries by removing one old key before inserting.
            if (skipSegmentCache.size >= 64) {
                skipSegmentCache.keys.firstOrNull()?.let(skipSegmentCache::remove)
            }
            skipSegmentCache[request.key] = fetched
            skipSegments = fetched
            loadedSkipSegmentKey = request.key
            loadingSkipSegmentKey = null
            skipSegmentFetchJob = null
            // Refreshes right away instead of waiting for the next position update.
            host.player?.let { currentPlayer ->
                updateSkipSegmentState(currentPlayer.currentPosition, currentPlayer.duration)
            }
        }
    }

    /**
     * A null segment or key hides the button. If the button holds focus, focus moves to the player
     * view first, so it is not left on a gone view.
     */
    private fun presentSkipSegment(segment: TvSkipSegment?, requestKey: String?) {
        val button = host.skipSegmentButton
        activeSkipSegment = segment
        if (segment == null || requestKey == null) {
            if (button.visibility != View.GONE) {
                if (activity.currentFocus === button) {
                    host.playerView.requestFocus()
                }
                button.animate().cancel()
                button.visibility = View.GONE
                button.alpha = 0f
                button.translationY = 0f
            }
            return
        }

        button.text = when (segment.type) {
            TvSkipSegmentType.INTRO -> "Skip intro »"
            TvSkipSegmentType.OUTRO -> "Skip credits »"
        }
        if (button.visibility != View.VISIBLE) {
            button.animate().cancel()
            button.alpha = 0f
            button.visibility = View.VISIBLE
            button.animate().alpha(1f).setDuration(160L).start()
        }
        // Lifts the button clear of the controls menu. At density 2.0 this is -256 px.
        val targetTranslation =
            if (host.controlsMenuVisible) -128f * activity.resources.displayMetrics.density else 0f
        // The 0.5 px tolerance stops the animation from restarting on every update.
        if (abs(button.translationY - targetTranslation) > 0.5f) {
            button.animate().translationY(targetTranslation).setDuration(180L).start()
        }

        // Includes the start time, so a second segment of the same type gets its own single focus
        // offer.
        val focusKey = "$requestKey:${segment.type}:${segment.startMs}"
        // Only take focus while no menu, control row or Up Next overlay is visible.
        if (host.controlsMenuVisible || host.playlistVisible || host.seekbarVisible || host.upNextVisible) return
        if (host.subtitlePanel?.isVisible == true || host.unifiedMenu?.isVisible == true ||
            host.sourceBrowser?.isVisible == true || host.syncOverlay?.isVisible == true ||
            host.linePickerOverlay?.isVisible == true
        ) return
        if (skipFocusOfferedKey != focusKey) {
            skipFocusOfferedKey = focusKey
            // Posted so the request runs after the visibility change is laid out.
            button.post { requestSkipButtonFocus(button) }
        }
    }

    private fun requestSkipButtonFocus(button: AppCompatButton) {
        // Rechecked because the button may have been hidden before the posted call ran.
        if (button.visibility == View.VISIBLE) button.requestFocus()
    }

    /**
     * Bumping the generation and cancelling makes any in-flight fetch discard its result.
     */
    fun resetSkipSegmentState() {
        skipSegmentFetchGeneration++
        skipSegmentFetchJob?.cancel()
        skipSegmentFetchJob = null
        loadingSkipSegmentKey = null
        loadedSkipSegmentKey = null
        skipSegments = TvSkipSegments.EMPTY
        activeSkipSegment = null
        skipFocusOfferedKey = null
        if (host.skipSegmentButtonBound) {
            presentSkipSegment(null, null)
        }
    }

    fun skipActiveSegment() {
        val currentPlayer = host.player ?: return
        val segment = activeSkipSegment ?: return
        val position = currentPlayer.currentPosition
        // The playhead has left the segment since the button was shown, so the state is refreshed
        // instead of seeking.
        if (!segment.contains(position)) {
            updateSkipSegmentState(position, currentPlayer.duration)
            return
        }
        // Clamps to the known duration. A segment ending at 2,600,000 ms in a 2,580,000 ms video
        // seeks to 2,580,000.
        val targetMs = if (
            currentPlayer.duration > 0L && currentPlayer.duration != C.TIME_UNSET &&
            segment.endMs > currentPlayer.duration
        ) currentPlayer.duration else segment.endMs
        if (targetMs <= position) return
        host.releaseResumeHold()
        currentPlayer.seekTo(targetMs)
        if (host.seekFeedbackManagerBound) {
            // Position 60,000 and target 90,500 give 30s. Jumps under one second still show 1s.
            val seconds = ((targetMs - position) / 1_000L).coerceAtLeast(1L)
            host.seekFeedbackManager.showSeekForward("${seconds}s")
        }
        presentSkipSegment(null, null)
    }

    fun updateSkipSegmentState(positionMs: Long, durationMs: Long) {
        if (!host.skipSegmentButtonBound) return
        if (!host.hasEverBeenReady) {
            presentSkipSegment(null, null)
            return
        }
        val request = currentSkipSegmentRequest(durationMs)
        if (request == null) {
            presentSkipSegment(null, null)
            return
        }
        // While segments for the key are loading, the button stays hidden.
        if (loadedSkipSegmentKey != request.key) {
            ensureSkipSegments(request)
            presentSkipSegment(null, request.key)
            return
        }
        // No button is offered while the Up Next overlay is visible.
        val segment = if (host.upNextVisible) null else skipSegments.segmentAt(positionMs)
        presentSkipSegment(segment, request.key)
    }
}
