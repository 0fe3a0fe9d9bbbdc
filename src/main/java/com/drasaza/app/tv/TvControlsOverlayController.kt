/*
 * Drives the TV player's on-screen controls. It shows and hides the dock overlay with fade and
 * slide animations, and auto-hides it after four seconds of playback unless D-pad focus is inside
 * it. It also toggles play and pause, including a live-IPTV retry path, and manages the "next"
 * overlay and its backdrop. Every player and view reference comes from the Host; this class keeps
 * only the overlay and pause-button references, a visibility flag and a main-looper handler. The
 * host must assign controlsOverlay before showing or hiding does anything, because both return
 * early while it is null.
 */
package com.drasaza.app.tv

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.bumptech.glide.Glide
import com.drasaza.app.R

import java.util.Locale

class TvControlsOverlayController(
    private val activity: AppCompatActivity,
    private val host: Host
) {
    /**
     * Everything the controller reads or drives outside its own fields. Of the mutable properties,
     * only sleepStopLatched is written here, and it is cleared on a manual resume.
     */
    interface Host {
        val player: ExoPlayer?
        val playerView: PlayerView
        val controlsSkin: TvControlsSkin
        val controlsDockController: TvControlsDockController
        val stremioTvGuideController: TvStremioTvGuideController
        val iptvZapBannerController: TvIptvZapBannerController
        val seekFeedbackManager: SeekFeedbackManager
        val seekbarOverlay: View
        val seekbarCurrentTime: TextView
        val seekbarTotalTime: TextView
        val seekbarHandle: View
        val seekbarProgress: View
        val seekbarSpeedIndicator: TextView
        val channelBadge: TextView
        val titleView: TextView
        val titleContainer: View
        val titleOttContainer: View
        val nextText: TextView
        val nextSubtext: TextView
        val nextOverlay: View
        val nextBackdrop: ImageView
        val nextBackdropReady: Boolean
        val pikPakReactivationIndicator: View
        val ottSkinInstalled: Boolean
        val dockSkinSpec: DockSkinSpec?
        val startupGateView: View
        val startupGateViewReady: Boolean
        val subtitlePanel: SubtitlePanelController?
        val linePickerOverlay: SubtitleLinePickerController?
        val syncOverlay: SubtitleSyncOverlayController?
        val unifiedMenu: UnifiedMenuController?
        val sourceBrowser: TvSourceBrowserController?
        val playlistController: TvPlaylistOverlayController
        val iptvGuideController: TvIptvGuideController
        val iptvLiveRecovery: IptvLiveRecovery
        val stremioSourceBadge: View
        val subtitleControlsLift: SubtitleControlsLiftController
        val sourceSwitchController: TvSourceSwitchController
        val skipSegmentController: TvSkipSegmentController
        val ottEpisodeTitle: TextView
        val ottEpisodeBadge: TextView
        val ottRating: TextView
        val ottRatingContainer: View
        val payload: PlaybackPayload?
        val currentIndex: Int
        val currentIptvIndex: Int
        val stremioSources: List<StremioSource>
        val isIptvMode: Boolean
        val iptvChannels: List<IptvChannelEntry>
        var maxStableDurationMs: Long
        var lastRealPositionMs: Long
        var sleepStopLatched: Boolean
        fun restoreParkedIptvTwinIfNeeded(): Boolean
        fun releaseResumeHold()
    }

    /**
     * Stays null until assigned from outside; showControlsMenu, hideControlsMenu and
     * updateSubtitleControlsLift do nothing while it is null.
     */
    internal var controlsOverlay: View? = null
    internal var pauseButton: AppCompatButton? = null
    /**
     * Runs on the main looper so the auto-hide touches views on the UI thread. removeCallbacks
     * only works because the same runnable instance is always posted.
     */
    internal val controlsHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the intended state, not what is on screen: a fade-out sets it false at once, so
     * animation end actions check it before hiding a menu that was reopened meanwhile.
     */
    internal var controlsMenuVisible = false
    internal val identity: TvDockIdentityPresenter = TvDockIdentityPresenter(host)
    /**
     * Receives this controller as well as the host.
     */
    internal val seek: TvSeekScrubController = TvSeekScrubController(activity, host, this)
    /**
     * Auto-hide tick. If focus is still inside the overlay, the user is navigating it, so the tick
     * re-posts itself instead of hiding; scheduleHideControlsMenu only re-posts while playing.
     */
    private val hideControlsRunnable = Runnable {
        if (!isFocusInControlsOverlay()) {
            hideControlsMenu()
        } else {
            scheduleHideControlsMenu()
        }
    }

    fun cancelScheduledHideControlsMenu() {
        controlsHandler.removeCallbacks(hideControlsRunnable)
    }

    fun fadeInNextOverlay() {
        // Cancelling drops a running fade-out, and its end action that would set GONE never runs.
        host.nextOverlay.animate().cancel()
        host.nextOverlay.alpha = 0f
        host.nextOverlay.visibility = View.VISIBLE
        host.nextOverlay.animate()
            .alpha(1f)
            .setDuration(220)
            .start()
    }

    /**
     * The menu stays up when the toggle leaves playback paused; it only starts the countdown when
     * the player reports playing.
     */
    fun handlePlayPauseToggleFromCenter() {
        showControlsMenu()
        togglePlayPause()
        if (host.player?.isPlaying == true) {
            scheduleHideControlsMenu()
        }
    }

    /**
     * Two paths. If the menu is already marked hidden, everything snaps to the hidden state with
     * no animation. Otherwise the title and the overlay fade over 250 ms, with the overlay sliding
     * 20 px down.
     */
    fun hideControlsMenu() {
        val overlay = controlsOverlay ?: return
        if (host.iptvZapBannerController.iptvZapBannerDocked) {
            host.iptvZapBannerController.hideIptvZapBanner()
        }

        // Stops a running show animation so it cannot push alpha back up during the fade-out.
        overlay.animate().cancel()
        if (!controlsMenuVisible) {
            overlay.visibility = View.GONE
            overlay.alpha = 0f
            overlay.translationY = 0f
            hideTitleImmediately()
            host.sourceSwitchController.hideStremioSourceBadge()
            cancelScheduledHideControlsMenu()
            return
        }

        cancelScheduledHideControlsMenu()
        controlsMenuVisible = false
        // Subtitles drop back to their normal position as soon as the menu starts leaving, not
        // after the fade.
        host.subtitleControlsLift.restore()
        host.titleContainer.animate()
            .alpha(0f)
            .setDuration(250)
            .withEndAction {
                // Resets the title to its default layout, matching hideTitleImmediately.
                host.titleContainer.visibility = View.GONE
                host.titleView.visibility = View.VISIBLE
                host.titleOttContainer.visibility = View.GONE
            }
            .start()
        host.sourceSwitchController.hideStremioSourceBadge()

        overlay.animate()
            .alpha(0f)
            .translationY(20f)
            .setDuration(250)
            .setInterpolator(AccelerateInterpolator(1.2f))
            .withEndAction {
                // The menu may have been reopened while the fade-out was running.
                if (!controlsMenuVisible) {
                    overlay.visibility = View.GONE
                    overlay.alpha = 0f
                    overlay.translationY = 0f
                }
            }
            .start()
    }

    fun hideNextOverlay() {
        // Guards against starting a fade on an overlay that is already gone.
        if (host.nextOverlay.visibility != View.VISIBLE) {
            return
        }

        host.nextOverlay.animate().cancel()
        host.nextOverlay.animate()
            .alpha(0f)
            .setDuration(160)
            .withEndAction {
                host.nextOverlay.visibility = View.GONE
                // Alpha is restored to 1 so a later direct visibility change shows it opaque.
                host.nextOverlay.alpha = 1f
            }
            .start()
    }

    /**
     * True only when no menu, seekbar, guide, panel, next overlay or reactivation indicator is
     * showing. A null optional panel counts as not visible.
     */
    fun isCleanPlaybackState(): Boolean {
        return !controlsMenuVisible &&
            !seek.seekbarVisible &&
            !host.playlistController.playlistVisible &&
            !host.iptvGuideController.iptvGuideVisible &&
            !host.stremioTvGuideController.stremioTvGuideVisible &&
            host.subtitlePanel?.isVisible != true &&
            host.linePickerOverlay?.isVisible != true &&
            host.syncOverlay?.isVisible != true &&
            host.unifiedMenu?.isVisible != true &&
            host.sourceBrowser?.isVisible != true &&
            host.nextOverlay.visibility != View.VISIBLE &&
            host.pikPakReactivationIndicator.visibility != View.VISIBLE
    }

    /**
     * Walks from the focused view up through its parents until it reaches the overlay root. The
     * top of the hierarchy has a parent that is not a View, which ends the walk with false.
     */
    fun isFocusInControlsOverlay(): Boolean {
        val root = controlsOverlay ?: return false
        var current: View? = activity.currentFocus
        while (current != null) {
            if (current == root) {
                return true
            }
            val parent = current.parent
            current = if (parent is View) parent else null
        }
        return false
    }

    fun scheduleHideControlsMenu() {
        if (!controlsMenuVisible) {
            return
        }
        // Clearing first makes each call restart the full 4000 ms countdown. While paused, nothing
        // is posted, so the menu stays until hidden explicitly.
        controlsHandler.removeCallbacks(hideControlsRunnable)
        if (host.player?.isPlaying == true) {
            controlsHandler.postDelayed(hideControlsRunnable, 4000)
        }
    }

    fun setResolvingState(resolving: Boolean) {
        // While resolving, the next overlay is shown with empty text as a placeholder. When
        // resolving ends, it is hidden and its backdrop cleared.
        if (resolving) {
            host.nextText.text = ""
            host.nextSubtext.visibility = View.GONE
            fadeInNextOverlay()
        } else {
            hideNextOverlay()
            setNextOverlayBackdrop(null)
        }
    }

    fun showControlsMenu() {
        val overlay = controlsOverlay ?: return
        // Any pending auto-hide is dropped; callers that want the countdown call
        // scheduleHideControlsMenu afterwards.
        cancelScheduledHideControlsMenu()
        host.playerView.showController()
        // getOrNull returns null for an out-of-range index such as -1, and that hides the zap
        // banner. The second argument true shows the banner for a live channel.
        val liveIptvEntry = host.iptvChannels.getOrNull(host.currentIptvIndex)
            ?.takeIf { it.isLive }
        if (liveIptvEntry != null) {
            host.iptvZapBannerController.showIptvZapBanner(liveIptvEntry, true)
        } else {
            host.iptvZapBannerController.hideIptvZapBanner()
        }
        host.titleContainer.animate().cancel()

        val payload = host.payload
        val item = payload?.items?.getOrNull(host.currentIndex)
        // A series episode needs contentType "series" in any letter case and both a season and an
        // episode number. For example, "Series" with season 2 but no episode number falls back to
        // the plain title.
        val isSeriesEpisode = payload?.contentType?.lowercase(Locale.US) == "series" &&
            item?.season != null &&
            item.episode != null

        // With the OTT skin, the plain title container stays hidden and the identity presenter
        // fills in the dock instead.
        if (host.ottSkinInstalled) {
            host.titleContainer.visibility = View.GONE
            identity.updateOttIdentity()
        } else {
            if (isSeriesEpisode) {
                host.titleView.visibility = View.GONE
                host.titleOttContainer.visibility = View.VISIBLE
            } else {
                host.titleView.visibility = View.VISIBLE
                host.titleOttContainer.visibility = View.GONE
            }
            val hasTitle = host.titleView.text?.isNotEmpty() == true
            // When there is neither title text nor an episode block, the container keeps whatever
            // state it had.
            if (hasTitle || isSeriesEpisode) {
                host.titleContainer.visibility = View.VISIBLE
                host.titleContainer.alpha = 1f
            }
        }

        // While the startup gate is on screen, the source badge is removed at once instead of
        // being shown over it.
        if (host.startupGateViewReady && host.startupGateView.visibility == View.VISIBLE) {
            host.sourceSwitchController.hideStremioSourceBadgeImmediately()
        } else {
            host.sourceSwitchController.showStremioSourceBadge()
        }
        overlay.animate().cancel()
        // A fresh show starts at alpha 0 and 30 px low, then rises to rest over 300 ms. If the
        // menu is already visible, it snaps to rest, which also finishes a fade-in cancelled just
        // above.
        if (!controlsMenuVisible) {
            controlsMenuVisible = true
            overlay.visibility = View.VISIBLE
            overlay.alpha = 0f
            overlay.translationY = 30f

            overlay.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(300)
                .setInterpolator(DecelerateInterpolator(1.5f))
                .withEndAction {
                    overlay.alpha = 1f
                    overlay.translationY = 0f
                }
                .start()

            // Posting the request lets the visibility change apply first, so D-pad focus lands on
            // the pause button.
            pauseButton?.post {
                pauseButton?.requestFocus()
            }
        } else {
            overlay.alpha = 1f
            overlay.translationY = 0f
            overlay.visibility = View.VISIBLE
            pauseButton?.post {
                pauseButton?.requestFocus()
            }
        }

        // Runs on both paths so the icon and the subtitle offset match the current player state.
        updatePauseButtonLabel()
        updateSubtitleControlsLift()
    }

    fun showNextOverlay(nextItem: PlaybackItem) {
        host.nextText.text = nextItem.title
        host.nextSubtext.visibility = View.GONE
        fadeInNextOverlay()
    }

    fun togglePlayPause() {
        val player = host.player
        if (player != null) {
            if (player.isPlaying) {
                player.pause()
            } else {
                // A manual resume clears the sleep-stop latch.
                host.sleepStopLatched = false
                // Restoring a parked IPTV twin replaces the plain resume.
                if (!host.restoreParkedIptvTwinIfNeeded()) {
                    // A live IPTV channel that has ended, failed, or whose recovery has surrendered
                    // is retried through the live recovery instead of a plain play().
                    if (host.isIptvMode) {
                        // A live channel in the ended or errored state, or with surrendered
                        // recovery, is retried rather than played. playWhenReady is set first so
                        // playback starts once the retried stream is ready.
                        val currentChannel = host.iptvChannels.getOrNull(host.currentIptvIndex)
                        if (currentChannel?.isLive == true &&
                            (player.playbackState == Player.STATE_ENDED ||
                                player.playerError != null ||
                                host.iptvLiveRecovery.isSurrendered())
                        ) {
                            player.playWhenReady = true
                            host.iptvLiveRecovery.userRetry("play-press")
                        } else {
                            player.play()
                        }
                    } else {
                        player.play()
                    }
                }
            }
        }
        // Runs even with no player, which leaves the button reading "Play".
        updatePauseButtonLabel()
    }

    fun updatePauseButtonLabel() {
        val button = pauseButton ?: return
        val playing = host.player?.isPlaying ?: false
        button.text = if (playing) "Pause" else "Play"
        // Skin icons are used only with the OTT skin installed. Either icon falls back to the
        // bundled drawable when there is no skin spec.
        val skinSpec = if (host.ottSkinInstalled) host.dockSkinSpec else null
        val iconRes = if (playing) {
            skinSpec?.pauseIconRes ?: R.drawable.ic_pause
        } else {
            skinSpec?.playIconRes ?: R.drawable.ic_play
        }
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
        host.controlsDockController.refreshOttCaptionFor(button)
    }

    /**
     * The lift height is the overlay height plus the docked zap banner's height when that banner
     * is visible. For example, a 180 px overlay with a 60 px banner lifts subtitles above 240 px,
     * or above 180 px with the banner hidden.
     */
    fun updateSubtitleControlsLift() {
        if (!controlsMenuVisible) {
            return
        }
        val overlay = controlsOverlay ?: return
        val zapPillHeight = host.iptvZapBannerController.iptvZapBanner
            ?.takeIf { host.iptvZapBannerController.iptvZapBannerDocked && it.visibility == View.VISIBLE }
            ?.height
            ?: 0
        host.subtitleControlsLift.liftAbove(overlay.height + zapPillHeight)
        // Lift again once the overlay has been laid out.
        overlay.post {
            // The menu may have closed before this runs; lifting then would undo the restore done
            // by hideControlsMenu.
            if (!controlsMenuVisible) {
                return@post
            }
            host.subtitleControlsLift.liftAbove(
                overlay.height + (host.iptvZapBannerController.iptvZapBanner
                    ?.takeIf { host.iptvZapBannerController.iptvZapBannerDocked && it.visibility == View.VISIBLE }
                    ?.height
                    ?: 0)
            )
        }
    }

    /**
     * Same end state as the animated hide, applied at once and with any running title animation
     * cancelled.
     */
    private fun hideTitleImmediately() {
        host.titleContainer.animate().cancel()
        host.titleContainer.visibility = View.GONE
        host.titleContainer.alpha = 0f
        host.titleView.visibility = View.VISIBLE
        host.titleOttContainer.visibility = View.GONE
    }

    private fun setNextOverlayBackdrop(url: String?) {
        // Glide rejects loads for a destroyed activity, so the call is skipped once the activity
        // is finishing or destroyed.
        if (!host.nextBackdropReady || activity.isFinishing || activity.isDestroyed) {
            return
        }
        if (url.isNullOrEmpty()) {
            // A null or empty URL cancels any pending load and hides the image.
            Glide.with(activity).clear(host.nextBackdrop)
            host.nextBackdrop.setImageDrawable(null)
            host.nextBackdrop.visibility = View.GONE
            return
        }
        host.nextBackdrop.visibility = View.VISIBLE
        Glide.with(activity).load(url).into(host.nextBackdrop)
    }
}
