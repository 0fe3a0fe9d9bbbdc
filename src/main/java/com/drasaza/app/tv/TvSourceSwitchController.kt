/*
 * Switches a TV player between stream sources: it shows or hides a Sources badge (or, with the OTT
 * skin, a bottom-row button), sends a chosen source down one of three resolve routes, and reports
 * the outcome once the player settles. Each selection increments host.stremioResolutionToken, so
 * method-channel replies for an earlier pick are discarded when they arrive. Resolved URLs or
 * playlists go to TvSourceSwitchApplier, and failures go to the host's manual-candidate and
 * startup failure handlers before any generic message is shown. Shared state lives on Host; the
 * controller itself keeps only the listener and timeout for the one switch being watched.
 */
package com.drasaza.app.tv

import android.os.Handler
import android.util.Log
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MergingMediaSource
import com.drasaza.app.MainActivity
import io.flutter.plugin.common.MethodChannel

class TvSourceSwitchController(
    internal val activity: AppCompatActivity,
    internal val host: Host,
) {
    /**
     * The applier receives this controller as a back-reference; it performs the actual media
     * swaps, while this class decides the route and handles the feedback.
     */
    internal val applier = TvSourceSwitchApplier(activity, host, this)

    /**
     * Set together with the timeout runnable by watchSourceSwitchOutcome and cleared together by
     * cancelSourceSwitchWait; a non-null listener means a switch outcome is still pending.
     */
    private var sourceSwitchReadyListener: Player.Listener? = null
    private var sourceSwitchTimeoutRunnable: Runnable? = null


    // ----- Stremio source management -----

    fun setupStremioSources() {
        // With no sources the click listener is never installed, so the badge stays inert.
        if (host.stremioSources.isEmpty()) return

        updateStremioQualityBadge()

        // Keep the source browser list in sync with the current sources.
        host.sourceBrowser?.render()

        // Click / OK on the badge opens the side-panel source browser.
        host.stremioSourceBadge?.setOnClickListener {
            // Other overlays are closed first so the browser panel opens on its own.
            host.hideControlsMenu()
            host.unifiedMenu?.hide()
            host.sourceBrowser?.show()
        }
    }

    fun updateStremioQualityBadge() {
        // The label is a fixed word, not the quality of the current source.
        if (host.stremioSources.isEmpty()) return
        host.stremioSourceBadgeText?.text = "Sources"
    }

    fun showStremioSourceBadge() {
        // OTT install: the bottom-row button owns the source-picker UX, so show it
        // when there are sources and bail.
        if (host.ottSkinInstalled) {
            // In OTT mode only the button's visibility changes with whether the list is empty; the
            // badge itself is never shown or animated.
            host.ottSourcesButton?.visibility = if (host.stremioSources.isEmpty()) View.GONE else View.VISIBLE
            return
        }
        if (host.stremioSources.isEmpty()) return

        // Cancelling drops a running hide animation, whose end action would otherwise set the
        // badge to GONE after this show has started.
        host.stremioSourceBadge?.animate()?.cancel()
        host.stremioSourceBadge?.visibility = View.VISIBLE
        // The badge starts fully transparent and 30 px to the right, then slides to 0 over 250 ms.
        host.stremioSourceBadge?.alpha = 0f
        host.stremioSourceBadge?.translationX = 30f
        host.stremioSourceBadge?.animate()
            ?.alpha(1f)
            ?.translationX(0f)
            ?.setDuration(250)
            ?.setInterpolator(DecelerateInterpolator(1.5f))
            ?.start()

    }

    /** Fades and slides the Sources badge out, then hides it. */
    fun hideStremioSourceBadge() {
        // A running show animation is cancelled so the two animations do not fight over alpha and
        // translation.
        host.stremioSourceBadge?.animate()?.cancel()
        host.stremioSourceBadge?.animate()
            ?.alpha(0f)
            ?.translationX(20f)
            ?.setDuration(200)
            ?.setInterpolator(AccelerateInterpolator(1.2f))
            ?.withEndAction {
                // GONE is applied only after the fade completes, and translationX is reset so the
                // next show starts from its own offset; alpha stays 0 because a show sets it
                // again.
                host.stremioSourceBadge?.visibility = View.GONE
                host.stremioSourceBadge?.translationX = 0f
            }
            ?.start()
    }

    /** Hides the Sources badge at once, without animation. */
    fun hideStremioSourceBadgeImmediately() {
        // Cancelling also prevents a pending end action from an animated hide from running later.
        host.stremioSourceBadge?.animate()?.cancel()
        host.stremioSourceBadge?.visibility = View.GONE
        host.stremioSourceBadge?.alpha = 0f
        host.stremioSourceBadge?.translationX = 0f
    }

    // ------------------------------------------------------------------
    // Source switch
    // ------------------------------------------------------------------

    /**
     * Switches to the selected source, resolving it as a playlist, a direct URL
     * or a single URL.
     */
    fun onStremioSourceSelected(source: StremioSource) {
        val sourceIdx = source.index

        // A startup failover cursor counts as active only while it is uncommitted and not
        // currently dispatching a recovery attempt.
        val activeVodFailover = host.startupFailoverCursor?.takeIf {
            !it.committed && !host.startupFailoverDispatching
        }
        if (activeVodFailover != null) {
            // Picking a source during startup failover replaces the cursor with a new one anchored
            // at the chosen index and sized to the current source list, instead of starting a
            // manual candidate.
            host.startupFailoverCursor = StartupFailoverCursor(sourceIdx, 1).apply {
                beginInitial(host.stremioSources.size)
            }
            host.currentStremioSourceIndex = sourceIdx
            host.armStartupCandidate(sourceIdx)
        } else if (host.startupFailoverCursor?.committed != false) {
            host.beginManualSourceCandidate(sourceIdx)
        }

        // Old feedback and any PikPak retry are cleared before the token bump. If a reply for
        // token 4 is still in flight and this pick sets the token to 5, that reply is logged as
        // stale and ignored.
        cancelSourceSwitchWait()
        host.cancelPikPakRetry()
        host.stremioResolutionToken++
        host.showStatusPill("Switching to ${source.displayTitle}…")

        // Route order: the playlist resolver takes priority even for direct streams. A direct URL
        // is used only when there is no resolver and directUrl is non-empty; otherwise a single
        // URL is resolved through Flutter.
        if (host.hasPlaylistResolver) {
            startupLog(
                "event=resolve route=playlist token=${host.stremioResolutionToken} ${host.startupSourceFields(sourceIdx)}",
            )
            resolveSourceToPlaylistViaFlutter(source, host.stremioResolutionToken)
        } else if (source.isDirectStream && !source.directUrl.isNullOrEmpty()) {
            startupLog(
                "event=resolve route=direct_url token=${host.stremioResolutionToken} ${host.startupSourceFields(sourceIdx)}",
            )
            // The isNullOrEmpty check in the condition guarantees that directUrl is non-null here.
            applier.switchToStremioSource(source.directUrl!!, sourceIdx)
        } else {
            startupLog(
                "event=resolve route=single_url token=${host.stremioResolutionToken} ${host.startupSourceFields(sourceIdx)}",
            )
            resolveStremioSourceViaFlutter(source, host.stremioResolutionToken)
        }
    }

    /**
     * Shows the outcome of a source switch once the player becomes ready or idle,
     * or hides the status pill after a 10 s timeout.
     */
    fun watchSourceSwitchOutcome(requestedIndex: Int) {
        // Only one switch is watched at a time, so any earlier listener and timeout are removed
        // first.
        cancelSourceSwitchWait()
        // An out-of-range index falls back to the generic name "source".
        val sourceName = host.stremioSources.getOrNull(requestedIndex)
            ?.displayTitle ?: "source"

        // After 10 s without READY or IDLE, the wait is dropped and the pill is hidden with no
        // failure message.
        sourceSwitchTimeoutRunnable = Runnable {
            cancelSourceSwitchWait()
            host.hideStatusPill()
        }.also { host.progressHandler.postDelayed(it, 10_000L) }

        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // BUFFERING and ENDED are ignored, so the listener stays attached until READY,
                // IDLE or the timeout.
                when (playbackState) {
                    Player.STATE_READY -> {
                        cancelSourceSwitchWait()
                        host.showStatusPillTransient("\u2713 $sourceName")
                    }
                    Player.STATE_IDLE -> {
                        cancelSourceSwitchWait()
                        // An IPTV channel backed by a Stremio source hides the pill silently
                        // instead of asking the user to pick another source.
                        if (host.isIptvMode && host.iptvChannelStartController.iptvStremioChannelKey != null) {
                            host.hideStatusPill()
                        } else {
                            host.showStatusPillTransient(
                                "Couldn't play $sourceName — pick another source"
                            )
                        }
                    }
                }
            }
        }
        sourceSwitchReadyListener = listener
        // With no player the listener is stored but never attached; only the timeout can then end
        // the wait.
        host.player?.addListener(listener)
    }

    /** Removes the pending switch listener and timeout. */
    fun cancelSourceSwitchWait() {
        // Calling this with nothing pending changes nothing, so it can run from the listener, from
        // the timeout and before each new wait.
        val activeListener = sourceSwitchReadyListener
        if (activeListener != null) {
            host.player?.removeListener(activeListener)
        }
        sourceSwitchReadyListener = null
        sourceSwitchTimeoutRunnable?.let { host.progressHandler.removeCallbacks(it) }
        sourceSwitchTimeoutRunnable = null
    }

    /** Drop any pending switch feedback for a source the user has already moved away
     *  from. */
    fun dropStaleSourceSwitchFeedback() {
        // The stored listener marks a pending switch; the pill is hidden only in that case, so
        // unrelated pill messages stay on screen.
        if (sourceSwitchReadyListener == null) return
        cancelSourceSwitchWait()
        host.hideStatusPill()
    }

    /**
     * Asks Flutter to expand the source into a list of playback items, then hands that list to the
     * applier or reports the failure.
     */
    private fun resolveSourceToPlaylistViaFlutter(source: StremioSource, token: Int) {
        try {
            // automaticRecovery is true only while failover is dispatching and recovery candidate
            // indices exist.
            val args = hashMapOf(
                "sourceIndex" to source.index,
                "automaticRecovery" to
                    (host.startupFailoverDispatching && host.startupRecoveryCandidateIndices != null)
            )
            val sourceIdx = source.index

            // If the channel is null, nothing is sent and neither the success nor the failure
            // handling runs.
            MainActivity.androidTvPlayerChannel?.invokeMethod(
                "requestSourcePlaylistResolve",
                args,
                object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        // A reply carrying an old token is logged and dropped, because a newer
                        // selection now owns the player.
                        if (token != host.stremioResolutionToken) {
                            startupLog(
                                "event=resolve_result ok=false reason=stale_token route=playlist token=$token " +
                                    "currentToken=${host.stremioResolutionToken} ${host.startupSourceFields(sourceIdx)}",
                            )
                            return
                        }
                        // A reply that is not a map, or whose "items" is not a list of maps,
                        // becomes null and takes the empty-playlist branch.
                        @Suppress("UNCHECKED_CAST")
                        val resultMap = result as? Map<String, Any>

                        @Suppress("UNCHECKED_CAST")
                        val items = resultMap?.get("items") as? List<Map<String, Any>>

                        if (items != null && items.isNotEmpty()) {
                            startupLog(
                                "event=resolve_result ok=true route=playlist itemCount=${items.size} ${host.startupSourceFields(sourceIdx)}",
                            )
                            // Player and view work is posted to the UI thread; if the call is
                            // already on that thread, it runs inline.
                            activity.runOnUiThread {
                                applier.switchToSourcePlaylist(
                                    source.index, items,
                                    isContextual = host.startupFailoverCursor?.committed == false,
                                )
                            }
                        } else {
                            startupLog(
                                "event=resolve_result ok=false reason=empty_playlist route=playlist ${host.startupSourceFields(sourceIdx)}",
                                true,
                            )
                            Log.e("AndroidTvPlayer", "resolveSourceToPlaylist - null or empty items returned")
                            activity.runOnUiThread {
                                // Failure handling is tried in order: manual candidate first, then
                                // startup resolution. The generic pill appears only when both
                                // return false.
                                if (!host.failManualSourceCandidate("empty-playlist") &&
                                    !host.failStartupResolution(source.index, "empty-playlist")
                                ) {
                                    host.showStatusPillTransient("Source unavailable — not cached or not a video")
                                }
                            }
                        }
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        // Stale errors are dropped without logging, unlike stale successes.
                        if (token != host.stremioResolutionToken) {
                            return
                        }
                        Log.e("AndroidTvPlayer", "resolveSourceToPlaylist - error: $errorCode - $errorMessage")
                        activity.runOnUiThread {
                            if (!host.failManualSourceCandidate("playlist:$errorCode") &&
                                !host.failStartupResolution(source.index, "playlist:$errorCode")
                            ) {
                                host.showStatusPillTransient("Couldn't switch — failed to resolve source")
                            }
                        }
                    }

                    override fun notImplemented() {
                        if (token != host.stremioResolutionToken) {
                            return
                        }
                        Log.e("AndroidTvPlayer", "resolveSourceToPlaylist - not implemented")
                        activity.runOnUiThread {
                            if (!host.failManualSourceCandidate("playlist-not-implemented") &&
                                !host.failStartupResolution(source.index, "playlist-not-implemented")
                            ) {
                                host.showStatusPillTransient("Couldn't switch source")
                            }
                        }
                    }
                }
            )
        } catch (e: Exception) {
            // This path runs on the caller's thread, without runOnUiThread, and uses the same
            // failure order as the callbacks.
            Log.e("AndroidTvPlayer", "resolveSourceToPlaylist - exception: ${e.message}", e)
            if (!host.failManualSourceCandidate("playlist-exception") &&
                !host.failStartupResolution(source.index, "playlist-exception")
            ) {
                host.showStatusPillTransient("Couldn't switch source")
            }
        }
    }

    private fun resolveStremioSourceViaFlutter(source: StremioSource, token: Int) {
        try {
            // Only the index is sent; unlike the playlist route, this route sends no
            // automaticRecovery flag.
            val args = hashMapOf("sourceIndex" to source.index)

            MainActivity.androidTvPlayerChannel?.invokeMethod(
                "requestStremioSourceResolve",
                args,
                TvSourceSwitchControllerResolveStremioSourceViaFlutterClosure(token, this, source)
            )
        } catch (e: Exception) {
            Log.e("AndroidTvPlayer", "resolveStremioSource - exception: ${e.message}", e)
            if (!host.failManualSourceCandidate("resolve-exception") &&
                !host.failStartupResolution(source.index, "resolve-exception")
            ) {
                host.showStatusPillTransient("Couldn't switch source")
            }
        }
    }

    /**
     * Activity state and actions shared by this controller and its applier; many of the vars are
     * changed by both.
     */
    interface Host {
        val player: ExoPlayer?
        val progressHandler: Handler
        val titleView: TextView
        val stremioSourceBadge: View?
        val stremioSourceBadgeText: TextView?
        val stremioSources: List<StremioSource>
        var currentStremioSourceIndex: Int
        val hasPlaylistResolver: Boolean
        val ottSkinInstalled: Boolean
        val ottSourcesButton: AppCompatButton?
        val unifiedMenu: UnifiedMenuController?
        val sourceBrowser: TvSourceBrowserController?
        val iptvChannelStartController: TvIptvChannelStartController
        var currentIndex: Int
        var percentSeekApplied: Boolean
        var resumeHoldArmedAtMs: Long
        fun heldResumePositionMs(positionMs: Long): Long?
        val payload: PlaybackPayload
        val shuffleBag: MutableList<Int>
        var activeVodHeaders: Pair<Set<String>, Map<String, String>>?
        var stremioResolutionToken: Int
        var pikPakRetryId: Int
        var pikPakRetryCount: Int
        var isPikPakRetrying: Boolean
        val manualSourceSwitchSnapshot: ManualSourceSwitchSnapshot?
        var manualSourceCandidateUrl: String?
        var manualSourceMediaReplaced: Boolean
        val startupRecoveryCandidateIndices: List<Int>?
        val startupFailoverDispatching: Boolean
        /**
         * Replaced here on a startup-time selection and read to decide between a startup candidate
         * and a manual candidate.
         */
        var startupFailoverCursor: StartupFailoverCursor?
        fun beginManualSourceCandidate(sourceIndex: Int)
        fun armStartupCandidate(sourceIndex: Int)
        fun buildMergedSource(videoUrl: String, audioUrl: String): MergingMediaSource
        fun requestMetadataFromFlutter()
        fun attemptPikPakPlaybackLoop(item: PlaybackItem, attempt: Int, retryId: Int)
        fun rebuildPlaylistContent()
        val subtitleTrackReadiness: SubtitleTrackReadiness
        fun updateCatalogEpisodeControls()
        fun hideControlsMenu()
        var mediaPreparationGeneration: Int
        fun startupSourceFields(sourceIndex: Int): String
        fun playItem(index: Int, resume: Boolean, autoPlay: Boolean, shuffleAttempt: AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt?)
        fun hidePikPakRetryOverlay()
        fun cancelPikPakRetry()
        /**
         * The return value tells callers whether the failure was handled; on false the caller
         * shows its own status message.
         */
        fun failStartupResolution(index: Int, reason: String): Boolean
        fun failManualSourceCandidate(reason: String): Boolean
        fun discoverProtectedMime(
            url: String,
            headers: Map<String, String>,
            callback: (String?) -> Unit,
        )

        /**
         * Used for the in-progress "Switching…" message, which the outcome watch or the timeout
         * later replaces or hides; outcomes use showStatusPillTransient.
         */
        fun showStatusPill(message: String)
        fun showStatusPillTransient(message: String)
        fun hideStatusPill()
        val isIptvMode: Boolean
    }
}
