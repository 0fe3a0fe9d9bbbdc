/*
 * Builds and wires the on-screen control dock of the TV player, with playback work and shared view
 * references delegated to a Host. setupControls is the entry point. Outside IPTV mode, when a skin
 * spec is present, it first swaps in an OTT skin layout. It then looks up the dock views inside
 * the PlayerView, stores them on itself or on the host, hides the overlay and attaches focus and
 * click listeners. Focus listeners either scale a button (classic dock) or scale, lift and caption
 * it (OTT skin), and each one reschedules the host's auto-hide timer while the menu is visible.
 * Click handlers mostly hide the controls menu and then hand off to a unified menu, a dialog, the
 * guide or channel navigation.
 */
package com.drasaza.app.tv

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.drasaza.app.R

/**
 * Button fields start null and are filled by setupControls; any id missing from the current layout
 * leaves its field null, and every later use goes through a safe call.
 */
class TvControlsDockController(
    private val activity: AppCompatActivity,
    private val host: Host
) {

    /** Player state and actions that the dock reads from and delegates to. */
    interface Host {
        // ---- Shared state read/written by play-back controls ----
        val playerView: PlayerView
        /**
         * Nullable, so onPlayPauseClick treats a missing player as not playing and cancels the
         * hide timer.
         */
        val player: ExoPlayer?
        val displayController: TvPlaybackDisplayController
        /**
         * A null unifiedMenu sends the audio, subtitle, speed, shuffle and night-mode handlers
         * down their dialog fallback paths.
         */
        val unifiedMenu: UnifiedMenuController?
        val sourceBrowser: TvSourceBrowserController?
        val subtitleControlsLift: SubtitleControlsLiftController
        val iptvGuideChromeController: TvIptvGuideChromeController
        val iptvStartOverController: TvIptvStartOverController
        val iptvGuideController: TvIptvGuideController
        val iptvRecordingActionsController: TvIptvRecordingActionsController
        val playlistController: TvPlaylistOverlayController
        val subtitleController: TvSubtitleController
        val guideStyle: GuideStyle
        val guideTokens: GuideTokens?
        var controlsOverlay: View?
        var pauseButton: AppCompatButton?
        val controlsMenuVisible: Boolean
        var cinemaSpeedIndicator: TextView?
        var cinemaSeekMode: Boolean
        var cinemaSeekWasPlaying: Boolean

        /**
         * These cinema and time views are assigned by setupControls just before it calls
         * setupCinemaProgressBar, so that call sees them already looked up.
         */
        var cinemaProgressBackground: View?
        var cinemaProgressThumb: View?
        var cinemaProgressContainer: View?
        var cinemaProgressBuffered: View?
        var drasazaTimeCurrent: TextView?
        var drasazaTimeTotal: TextView?
        var drasazaProgressLine: View?
        var drasazaTimeDisplay: TextView?

        // ---- Shared IPTV / TV helpers ----
        val isIptvMode: Boolean
        val iptvStartOverActive: Boolean
        val iptvStartOverTimelineVisible: Boolean
        val currentIptvIndex: Int
        val iptvChannels: List<IptvChannelEntry>
        fun dp(value: Int): Int
        fun guideTypeface(name: String?): Typeface

        // ---- play-back methods that stay on the host ----
        fun hideControlsMenu()
        /**
         * Called after actions that leave the dock open, and on dock focus changes while the menu
         * is visible.
         */
        fun scheduleHideControlsMenu()
        /**
         * Used when a play/pause toggle leaves the player not playing, so the dock does not
         * auto-hide over paused video.
         */
        fun cancelScheduledHideControlsMenu()
        fun showRandomPlaybackDialog()
        /**
         * setupControls calls this only after the cinema progress fields have been assigned.
         */
        fun setupCinemaProgressBar()
        fun startSeekbarProgressUpdates()
        fun updateCatalogEpisodeControls()
        fun togglePlayPause()
        fun playPrevious()
        fun playNext()
        fun seekBy(ms: Long)

        // ---- OTT skin plumbing ----
        // Skin geometry and the OTT view refs that installOttControlsSkin points at the skin's views.
        val dockSkinSpec: DockSkinSpec?
        var ottSkinInstalled: Boolean
        /**
         * Written by installOttControlsSkin from the skin's views; findViewById yields null for
         * any id the skin layout lacks, so each of these may be null.
         */
        var ottIdentityTitle: TextView?
        var ottIdentitySubtitle: TextView?
        var ottIdentityOverline: TextView?
        var ottIdentityBadge: TextView?
        var ottIdentityDivider: View?
        val ottQualityChips: Array<TextView?>
        var ottRatingChip: TextView?
        var ottMetaLine: TextView?
        var ottScrubPreviewChip: View?
        var ottScrubPreviewText: TextView?
    }

    /**
     * These fields are assigned from the PlayerView in setupControls and are internal, so they are
     * visible across the module.
     */
    internal var audioButton: AppCompatButton? = null
    internal var subtitleButton: AppCompatButton? = null
    internal var nightModeButton: AppCompatButton? = null
    /**
     * The IPTV prev/next/guide fields alias the same views as the generic prev, next and playlist
     * buttons found in setupControls.
     */
    internal var iptvPrevButton: AppCompatButton? = null
    internal var iptvNextButton: AppCompatButton? = null
    internal var iptvGuideButton: AppCompatButton? = null
    internal var iptvJumpButton: AppCompatButton? = null
    internal var iptvStartOverButton: AppCompatButton? = null
    internal var iptvStartOverSeekButton: AppCompatButton? = null
    internal var iptvRecordButton: AppCompatButton? = null
    internal var aspectButton: AppCompatButton? = null
    internal var speedButton: AppCompatButton? = null
    /**
     * Found only when the OTT skin is installed; with the classic dock it stays null.
     */
    internal var ottSourcesButton: AppCompatButton? = null
    /**
     * Null without the skin, which makes updateOttCaption return immediately.
     */
    private var ottCaptionLabel: TextView? = null
    /**
     * The view whose text the caption currently shows; clearOttCaption fades out only for this
     * view, so a blur from a view that never set the caption leaves another view's caption alone.
     */
    private var ottCaptionOwner: View? = null
    /**
     * Null without the skin, so setOttTrackHeight returns early.
     */
    private var ottProgressTrackContainer: View? = null

    // Dock styling is delegated to TvLiveDockStyler.
    internal val styler = TvLiveDockStyler(activity, host, this)

    // Dock buttons in their original layout order, captured once.
    internal var originalControlDockOrder: List<View> = emptyList()

    // ============ OTT dock-identity skin ============

    /**
     * Replaces the classic `drasaza_controls_root` subtree with the layout from
     * [DockSkinSpec.layoutRes] (setupControls skips this in IPTV mode), then points the host's
     * OTT view fields at the new views. If inflation fails, the error is logged and the classic
     * dock stays.
     */
    private fun installOttControlsSkin() {
        // Any missing piece (no spec, no classic root, or a parent that is not a ViewGroup)
        // returns before anything changes.
        val spec = host.dockSkinSpec ?: return
        val oldRoot = host.playerView.findViewById<View>(R.id.drasaza_controls_root) ?: return
        val parent = oldRoot.parent as? ViewGroup ?: return
        // The old root's slot is recorded so the new root takes the same position among its
        // siblings.
        val index = parent.indexOfChild(oldRoot)
        val newRoot = try {
            // Inflating with attachToRoot false gives the view layout params from the parent but
            // does not add it, so it can be inserted at the saved index.
            LayoutInflater.from(activity).inflate(spec.layoutRes, parent, false)
        } catch (e: Exception) {
            Log.e("AndroidTvPlayer", "Dock skin inflate failed; keeping classic", e)
            return
        }
        // Removal happens only after inflation succeeded, so a failed inflate leaves the classic
        // root untouched.
        parent.removeViewAt(index)
        parent.addView(newRoot, index)
        // setupControls reads this flag to avoid a second install and to choose the OTT focus
        // listeners.
        host.ottSkinInstalled = true

        // Shader-painted scrim behind the skin's content.
        if (spec.applyShaderScrim) {
            // The scrim is optional; if the skin has no ott_content view, nothing is painted.
            newRoot.findViewById<View>(R.id.ott_content)?.let { content ->
                content.background = PaintDrawable().apply {
                    shape = RectShape()
                    setShaderFactory(object : ShapeDrawable.ShaderFactory() {
                        // resize receives the drawable's size, so the gradient always spans the
                        // full content height: for a 300 px tall view it runs from transparent at
                        // y=0 to black at y=300, and CLAMP holds the end colors outside that
                        // range.
                        override fun resize(width: Int, height: Int): Shader = LinearGradient(
                            0f, 0f, 0f, height.toFloat(),
                            Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP
                        )
                    })
                }
            }
        }

        // Without this label, updateOttCaption does nothing even with the skin installed.
        ottCaptionLabel = newRoot.findViewById(R.id.ott_caption_label)

        // Re-point the host's OTT fields at the skin's views.
        host.ottIdentityTitle = newRoot.findViewById(R.id.ott_identity_title)
        host.ottIdentitySubtitle = newRoot.findViewById(R.id.ott_identity_subtitle)
        host.ottIdentityOverline = newRoot.findViewById(R.id.ott_identity_overline)
        host.ottIdentityBadge = newRoot.findViewById(R.id.ott_identity_badge)
        host.ottIdentityDivider = newRoot.findViewById(R.id.ott_identity_divider)
        // The chips are stored by position, so slot 0 is ott_quality_1 and so on.
        host.ottQualityChips[0] = newRoot.findViewById(R.id.ott_quality_1)
        host.ottQualityChips[1] = newRoot.findViewById(R.id.ott_quality_2)
        host.ottQualityChips[2] = newRoot.findViewById(R.id.ott_quality_3)
        host.ottRatingChip = newRoot.findViewById(R.id.ott_rating_chip)
        host.ottMetaLine = newRoot.findViewById(R.id.ott_meta_line)
        host.ottScrubPreviewChip = newRoot.findViewById(R.id.ott_scrub_preview_chip)
        host.ottScrubPreviewText = newRoot.findViewById(R.id.ott_scrub_preview_text)

        // Progress track whose height follows dock focus (see setOttTrackHeight).
        ottProgressTrackContainer = newRoot.findViewById(R.id.cinema_progress_track_container)
        // The track starts at its idle height because no dock button has focus yet.
        setOttTrackHeight(false)

        // Skin-only seek and sources buttons.
        newRoot.findViewById<View>(R.id.ott_seek_back_button)?.setOnClickListener { onSeekBackClick(it) }
        newRoot.findViewById<View>(R.id.ott_seek_forward_button)?.setOnClickListener { onSeekForwardClick(it) }
        ottSourcesButton = newRoot.findViewById(R.id.ott_sources_button)
        ottSourcesButton?.setOnClickListener { openSourceBrowserClick(it) }
    }

    private fun onSeekBackClick(v: View?) {
        // Offsets are in milliseconds: -10_000 ms seeks back 10 s, and 10_000 ms seeks forward 10
        // s.
        host.seekBy(-10_000)
        host.scheduleHideControlsMenu()
    }

    private fun onSeekForwardClick(v: View?) {
        host.seekBy(10_000)
        host.scheduleHideControlsMenu()
    }

    private fun openSourceBrowserClick(v: View?) {
        // Both the dock and the unified menu are hidden first, so the source browser opens without
        // other overlays on screen.
        host.hideControlsMenu()
        host.unifiedMenu?.hide()
        host.sourceBrowser?.show()
    }

    private fun clearOttCaption(view: View) {
        // Identity comparison: only the view that last set the caption can clear it.
        if (ottCaptionOwner === view) {
            ottCaptionOwner = null
            // Any running fade-in is cancelled so the 120 ms fade-out starts from the current
            // alpha.
            ottCaptionLabel?.animate()?.cancel()
            ottCaptionLabel?.animate()?.alpha(0f)?.setDuration(120)?.start()
        }
    }

    /**
     * Shows the focused view's text, or else its content description, in the dock's caption
     * label and fades the label in.
     */
    private fun updateOttCaption(view: View) {
        val label = ottCaptionLabel ?: return
        // Non-empty TextView text wins; otherwise the content description is used, so icon-only
        // buttons still get a caption. If both are missing, the method returns without changing
        // the owner or the label.
        val text = ((view as? TextView)?.text)?.takeIf { !it.isNullOrEmpty() }
            ?: view.contentDescription
            ?: return
        // Ownership is taken before the fade-in, so the matching blur can later clear this
        // caption.
        ottCaptionOwner = view
        label.text = text
        label.animate().cancel()
        label.animate().alpha(1f).setDuration(120).start()
    }

    /**
     * Re-applies the caption for [view] if the OTT skin is installed and the view still holds
     * focus, so a text change mid-focus reaches the caption.
     */
    fun refreshOttCaptionFor(view: View?) {
        // An unfocused view never updates the caption, so a background label change cannot replace
        // the caption of the button that has focus.
        if (host.ottSkinInstalled && view != null && view.isFocused) {
            updateOttCaption(view)
        }
    }

    /**
     * Switches the OTT progress track between the skin spec's idle and focused heights.
     */
    fun setOttTrackHeight(focused: Boolean) {
        val container = ottProgressTrackContainer ?: return
        val spec = host.dockSkinSpec ?: return
        // dp is converted with the display density: 4 dp at density 2.0 gives 8.0 px, and toInt
        // truncates any fraction.
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            if (focused) spec.trackFocusDp else spec.trackIdleDp,
            activity.resources.displayMetrics
        ).toInt()
        val lp = container.layoutParams
        // Layout params are reassigned only when the height actually changes, which avoids a
        // relayout on every repeated focus event.
        if (lp.height != px) {
            lp.height = px
            container.layoutParams = lp
        }
    }

    fun setupControls() {
        // The skin is installed at most once and never in IPTV mode; a failed install leaves
        // ottSkinInstalled false, so a later call tries again.
        if (!host.isIptvMode && host.dockSkinSpec != null && !host.ottSkinInstalled) {
            installOttControlsSkin()
        }
        // Looked up after the possible swap, so it resolves to whatever view now carries this id;
        // if the skin layout lacks it, the overlay is null.
        host.controlsOverlay = host.playerView.findViewById(R.id.drasaza_controls_root)

        // When the player hides its controller while the dock menu is visible,
        // onControlsVisibilityChanged closes the menu.
        host.playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            onControlsVisibilityChanged(
                visibility
            )
        })

        host.pauseButton = host.playerView.findViewById(R.id.drasaza_pause_button)
        nightModeButton = host.playerView.findViewById(R.id.drasaza_night_mode_button)
        audioButton = host.playerView.findViewById(R.id.drasaza_audio_button)
        subtitleButton = host.playerView.findViewById(R.id.drasaza_subtitle_button)
        aspectButton = host.playerView.findViewById(R.id.drasaza_aspect_button)
        speedButton = host.playerView.findViewById(R.id.drasaza_speed_button)
        // Guide, next, prev and random are kept as locals here; the next three lines copy three of
        // them into the IPTV fields.
        val guideButton = host.playerView.findViewById<AppCompatButton?>(R.id.drasaza_playlist_button)
        val nextButton = host.playerView.findViewById<AppCompatButton?>(R.id.drasaza_next_button)
        val prevButton = host.playerView.findViewById<AppCompatButton?>(R.id.drasaza_prev_button)
        val randomButton = host.playerView.findViewById<AppCompatButton?>(R.id.drasaza_random_button)
        iptvNextButton = nextButton
        iptvPrevButton = prevButton
        iptvGuideButton = guideButton
        iptvJumpButton = host.playerView.findViewById(R.id.iptv_jump_channel_button)
        iptvStartOverButton = host.playerView.findViewById(R.id.iptv_start_over_button)
        iptvStartOverSeekButton = host.playerView.findViewById(R.id.iptv_start_over_seek_button)
        iptvRecordButton = host.playerView.findViewById(R.id.iptv_record_button)
        val controlButtonDock = host.playerView.findViewById<LinearLayout?>(R.id.drasaza_controls_buttons)
        // The dock's children are captured only on the first call that finds the dock.
        if (controlButtonDock != null && originalControlDockOrder.isEmpty()) {
            originalControlDockOrder = (0 until controlButtonDock.childCount).map { controlButtonDock.getChildAt(it) }
        }

        host.drasazaTimeDisplay = host.playerView.findViewById(R.id.drasaza_time_display)
        host.drasazaTimeCurrent = host.playerView.findViewById(R.id.drasaza_time_current)
        host.drasazaTimeTotal = host.playerView.findViewById(R.id.drasaza_time_total)
        host.drasazaProgressLine = host.playerView.findViewById(R.id.drasaza_progress_line)
        host.cinemaProgressBuffered = host.playerView.findViewById(R.id.cinema_progress_buffered)
        host.cinemaProgressContainer = host.playerView.findViewById(R.id.cinema_progress_container)
        host.cinemaProgressBackground = host.playerView.findViewById(R.id.cinema_progress_background)
        host.cinemaProgressThumb = host.playerView.findViewById(R.id.cinema_progress_thumb)
        host.cinemaSpeedIndicator = host.playerView.findViewById(R.id.cinema_speed_indicator)
        // setupCinemaProgressBar runs after all the progress and time views above are assigned.
        host.setupCinemaProgressBar()

        // The overlay starts hidden and fully transparent.
        host.controlsOverlay?.visibility = View.GONE
        host.controlsOverlay?.alpha = 0f
        host.startSeekbarProgressUpdates()
        // Each dock button first gets a focus listener (lift with the OTT skin, scale otherwise);
        // the hide-timer listener set next to each click handler below then wraps it.
        val skinSpec = host.dockSkinSpec
        // The lift is converted from dp to px once and shared by every button; it is 0 px without
        // a skin spec.
        val liftPx = if (skinSpec != null) {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, skinSpec.focusLiftDp, activity.resources.displayMetrics)
        } else 0f
        val ottScaleSetup: (View?) -> Unit = {
            setupFocusScaleListener(skinSpec, liftPx, it)
        }
        // Wraps whatever focus listener the button has at that moment: the earlier listener runs
        // first, then the hide timer is rescheduled on focus while the menu is visible.
        val ottHideSetup: (View?) -> Unit = { dockBtn ->
            val focusSetup = dockBtn?.onFocusChangeListener
            dockBtn?.setOnFocusChangeListener { v, hasFocus ->
                focusSetup?.onFocusChange(v, hasFocus)
                if (hasFocus && host.controlsMenuVisible) {
                    host.scheduleHideControlsMenu()
                }
            }
        }
        // Picks the OTT lift-and-caption listener when the skin is installed and the classic scale
        // listener otherwise; iptvRecordButton is not in this first pass.
        val dockFocusSetup = if (host.ottSkinInstalled) ottScaleSetup else ::setupFocusListener
        dockFocusSetup.invoke(host.pauseButton)
        dockFocusSetup.invoke(nightModeButton)
        dockFocusSetup.invoke(audioButton)
        dockFocusSetup.invoke(subtitleButton)
        dockFocusSetup.invoke(aspectButton)
        dockFocusSetup.invoke(speedButton)
        dockFocusSetup.invoke(guideButton)
        dockFocusSetup.invoke(nextButton)
        dockFocusSetup.invoke(prevButton)
        dockFocusSetup.invoke(randomButton)
        dockFocusSetup.invoke(iptvJumpButton)
        dockFocusSetup.invoke(iptvStartOverButton)
        dockFocusSetup.invoke(iptvStartOverSeekButton)
        // Each click listener is set first, and the ottHideSetup call after it wraps the focus
        // listener from the pass above.
        host.pauseButton?.setOnClickListener { onPlayPauseClick(it) }
        ottHideSetup.invoke(host.pauseButton)
        nightModeButton?.setOnClickListener { onNightModeClick(it) }
        ottHideSetup.invoke(nightModeButton)
        // The night-mode and aspect labels are refreshed once their buttons are wired.
        host.displayController.updateNightModeButtonLabel()
        iptvJumpButton?.setOnClickListener { onJumpClick(it) }
        ottHideSetup.invoke(iptvJumpButton)
        iptvStartOverButton?.setOnClickListener { onStartOverToggleClick(it) }
        ottHideSetup.invoke(iptvStartOverButton)
        iptvStartOverSeekButton?.setOnClickListener { showStartOverTimelineClick(it) }
        ottHideSetup.invoke(iptvStartOverSeekButton)
        audioButton?.setOnClickListener { onAudioClick(it) }
        ottHideSetup.invoke(audioButton)
        subtitleButton?.setOnClickListener { onSubtitleClick(it) }
        ottHideSetup.invoke(subtitleButton)
        aspectButton?.setOnClickListener { onAspectClick(it) }
        ottHideSetup.invoke(aspectButton)
        host.displayController.updateAspectButtonLabel()
        speedButton?.setOnClickListener { onSpeedClick(it) }
        ottHideSetup.invoke(speedButton)
        guideButton?.setOnClickListener { onPlaylistClick(it) }
        ottHideSetup.invoke(guideButton)
        nextButton?.setOnClickListener { onNextClick(it) }
        ottHideSetup.invoke(nextButton)
        prevButton?.setOnClickListener { onPrevClick(it) }
        ottHideSetup.invoke(prevButton)
        // Episode controls are updated after the prev and next buttons have their handlers.
        host.updateCatalogEpisodeControls()
        randomButton?.setOnClickListener { onShuffleClick(it) }
        ottHideSetup.invoke(randomButton)

        // With the OTT skin, the lift listener is applied again, replacing the hide-timer listener.
        if (host.ottSkinInstalled) {
            dockFocusSetup.invoke(host.pauseButton)
            dockFocusSetup.invoke(nightModeButton)
            dockFocusSetup.invoke(audioButton)
            dockFocusSetup.invoke(subtitleButton)
            dockFocusSetup.invoke(aspectButton)
            dockFocusSetup.invoke(speedButton)
            dockFocusSetup.invoke(guideButton)
            dockFocusSetup.invoke(nextButton)
            dockFocusSetup.invoke(prevButton)
            dockFocusSetup.invoke(randomButton)
            dockFocusSetup.invoke(iptvJumpButton)
            dockFocusSetup.invoke(iptvStartOverButton)
            dockFocusSetup.invoke(iptvRecordButton)
            dockFocusSetup.invoke(ottSourcesButton)
            dockFocusSetup.invoke(host.playerView.findViewById(R.id.ott_seek_back_button))
            dockFocusSetup.invoke(host.playerView.findViewById(R.id.ott_seek_forward_button))
        }
    }

    private fun onControlsVisibilityChanged(visibility: Int) {
        // Only a non-visible state while the menu is shown triggers the close; showing the
        // controller does nothing here.
        if (visibility != View.VISIBLE && host.controlsMenuVisible) {
            host.hideControlsMenu()
            host.subtitleControlsLift.restore(false)
        }
    }

    // ============ Control Actions ============

    private fun onPlayPauseClick(v: View) {
        host.togglePlayPause()
        // isPlaying is read after the toggle, so it reflects the new state: if playing, the timer
        // is rescheduled; if paused or with no player, it is cancelled.
        if (host.player?.isPlaying == true) {
            host.scheduleHideControlsMenu()
        } else {
            host.cancelScheduledHideControlsMenu()
        }
    }

    private fun onAudioClick(v: View?) {
        // With the unified menu, the dock closes and the audio page opens; otherwise the dialog
        // opens and the dock stays on its timer.
        if (host.unifiedMenu != null) {
            host.hideControlsMenu()
            host.unifiedMenu?.show("audio")
        } else {
            // Fallback to old behavior
            host.displayController.showAudioTrackDialog()
            host.scheduleHideControlsMenu()
        }
    }

    private fun onSubtitleClick(v: View?) {
        host.hideControlsMenu()
        // Unlike audio, the subtitle handler hides the dock in both branches.
        if (host.unifiedMenu != null) {
            host.unifiedMenu?.show("subs")
        } else {
            host.subtitleController.showSubtitleSettingsPanel()
        }
    }

    private fun onAspectClick(v: View?) {
        host.displayController.cycleAspectRatio()
        host.scheduleHideControlsMenu()
    }

    private fun onSpeedClick(v: View?) {
        if (host.unifiedMenu != null) {
            host.hideControlsMenu()
            host.unifiedMenu?.show("playback", "speed")
        } else {
            // Fallback to old behavior
            host.displayController.cyclePlaybackSpeed()
            host.scheduleHideControlsMenu()
        }
    }

    private fun onPlaylistClick(v: View?) {
        host.hideControlsMenu()
        // In IPTV mode the guide toggles instead of the playlist opening.
        if (host.isIptvMode) return host.iptvGuideController.toggleIptvGuide()
        host.playlistController.showPlaylist()
    }

    private fun onNextClick(v: View?) {
        host.hideControlsMenu()
        // The next IPTV episode is tried whatever isIptvMode is; only a null result falls through
        // to playNext.
        val iptvNext = host.iptvGuideController.navigator.nextIptvEpisode()
        if (iptvNext != null) {
            host.iptvGuideController.navigator.switchToIptvChannel(iptvNext)
            return
        }
        host.playNext()
    }

    private fun onPrevClick(v: View?) {
        host.hideControlsMenu()
        // In IPTV mode with no previous entry nothing happens, and playPrevious is not reached.
        if (host.isIptvMode) {
            val iptvPrev = host.iptvGuideController.navigator.prevIptvEpisode()
            if (iptvPrev != null) {
                host.iptvGuideController.navigator.switchToIptvChannel(iptvPrev)
            }
            return
        }
        host.playPrevious()
    }

    private fun onShuffleClick(v: View?) {
        host.hideControlsMenu()
        if (host.unifiedMenu != null) {
            host.unifiedMenu?.show("playback", "shuffle")
        } else {
            // Fallback to old behavior
            host.showRandomPlaybackDialog()
        }
    }

    private fun onNightModeClick(v: View?) {
        if (host.unifiedMenu != null) {
            host.hideControlsMenu()
            host.unifiedMenu?.show("audio", "night")
        } else {
            host.displayController.showNightModeDialog()
        }
    }

    private fun onJumpClick(v: View?) {
        host.hideControlsMenu()
        host.iptvGuideChromeController.overlay.showIptvChannelJumpDialog()
    }

    private fun onStartOverToggleClick(v: View?) {
        host.hideControlsMenu()
        host.iptvStartOverController.toggleIptvStartOver()
    }

    private fun showStartOverTimelineClick(v: View?) {
        // The timeline is shown without hiding the controls menu, unlike the start-over toggle.
        host.iptvStartOverController.showIptvStartOverTimeline()
    }

    private fun setupFocusListener(view: View?) {
        view?.setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Focus grows the button to 112% and raises its elevation to 8; blur returns it to
                // 100% and elevation 2, both over 200 ms.
                v.animate()
                    .scaleX(1.12f)
                    .scaleY(1.12f)
                    .translationZ(8f)
                    .setDuration(200)
                    .setInterpolator(DecelerateInterpolator())
                    .start()

                // Extend auto-hide timer while navigating controls
                if (host.controlsMenuVisible) {
                    host.scheduleHideControlsMenu()
                }
            } else {
                v.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .translationZ(2f)
                    .setDuration(200)
                    .setInterpolator(AccelerateInterpolator())
                    .start()
            }
        })
    }

    /**
     * OTT variant of [setupFocusListener]: on focus the view is scaled by the spec's focus scale
     * (1.08 without a spec), lifted by [liftPx] and captioned; on blur it settles back and its
     * caption is cleared.
     */
    private fun setupFocusScaleListener(spec: DockSkinSpec?, liftPx: Float, view: View?) {
        view ?: return
        view.setOnFocusChangeListener { v, hasFocus ->
            val scale = spec?.focusScale ?: 1.08f
            if (hasFocus) {
                v.animate()
                    .scaleX(scale).scaleY(scale)
                    .translationY(-liftPx)
                    .setDuration(120)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
                // The caption is updated after the animation starts, so the label fades in as the
                // button lifts.
                updateOttCaption(v)
                if (host.controlsMenuVisible) host.scheduleHideControlsMenu()
            } else {
                v.animate()
                    .scaleX(1f).scaleY(1f)
                    .translationY(0f)
                    .setDuration(120)
                    .setInterpolator(AccelerateInterpolator())
                    .start()
                // The caption fades out only if this view still owns it.
                clearOttCaption(v)
            }
        }
    }

}
