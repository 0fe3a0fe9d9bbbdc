/*
 * Restyles and reorders the player's bottom control dock for IPTV, switching between a live-TV
 * layout and the cinema layout used for non-live channels. setupIptvControls wires the zap and
 * record buttons. updateIptvControlPresentation decides per channel whether the dock is live and
 * toggles the transport, speed, guide, jump and record controls to match. When guide theme tokens
 * exist, the live styling saves each button's original icon tint and typeface in two maps so the
 * cinema path can put them back. Both layouts are built from the dock controller's
 * originalControlDockOrder, so that list must be filled before either is applied.
 */
package com.drasaza.app.tv

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.drasaza.app.AppResourceIds
import com.drasaza.app.recording.LiveRecordingService

class TvLiveDockStyler(
    private val activity: AppCompatActivity,
    private val host: TvControlsDockController.Host,
    private val controlsDock: TvControlsDockController,
) {

    /**
     * Holds the original compound-drawable tints, keyed by button and saved the first time a
     * button gets themed live styling. A null value is a real saved tint, so callers check
     * containsKey rather than get.
     */
    private val cinemaIconTints = HashMap<View, ColorStateList?>()
    /**
     * Filled in the same step as cinemaIconTints, so both maps always hold the same keys.
     */
    private val cinemaButtonTypefaces = HashMap<View, Typeface?>()

    fun setupIptvControls() {
        host.playerView.findViewById<View?>(AppResourceIds.id.drasaza_random_button)?.visibility = View.GONE
        val currentChannel = host.iptvChannels.getOrNull(host.currentIptvIndex)
        // A known non-live channel skips listener wiring and live styling. A null channel, from an
        // out-of-range index, goes down the live path.
        if (currentChannel != null && !currentChannel.isLive) {
            controlsDock.iptvGuideButton?.visibility = View.GONE
            controlsDock.iptvPrevButton?.visibility = View.GONE
            controlsDock.iptvNextButton?.visibility = View.GONE
            updateIptvControlPresentation(currentChannel)
            return
        }
        applyLiveIptvControlStyle()
        controlsDock.iptvRecordButton?.setOnClickListener { onRecordClicked(it) }
        controlsDock.iptvPrevButton?.let {
            // These labels are set in code and override any text the layout gives these buttons.
            it.text = "CH -"
            it.setOnClickListener { view -> onPrevChannelClicked(view) }
        }
        controlsDock.iptvNextButton?.let {
            it.text = "CH +"
            it.setOnClickListener { view -> onNextChannelClicked(view) }
        }
        updateIptvControlPresentation(host.iptvChannels.getOrNull(host.currentIptvIndex))
    }

    fun updateIptvControlPresentation(channel: IptvChannelEntry?) {
        // A null channel, for example from an empty channel list, counts as live.
        val liveChannel = channel == null || channel.isLive
        val vodVisibility = if (liveChannel) View.GONE else View.VISIBLE
        // Live channels hide the progress bar and times unless start-over is active with its
        // timeline shown. For example, live with iptvStartOverActive true but the timeline hidden
        // still gives GONE.
        val cinemaTransportVisibility =
            if (liveChannel && !(host.iptvStartOverActive && host.iptvStartOverTimelineVisible)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        if (liveChannel) {
            arrangeLiveIptvControlDock()
            // Without guide tokens only the order changes here, and the fallback premium drawables
            // come from setupIptvControls.
            if (host.guideTokens != null) {
                applyLiveIptvControlStyle()
            }
        } else {
            restoreCinemaIptvControlStyle()
            // Tints only need restoring when themed styling could have replaced them.
            if (host.guideTokens != null) {
                restoreCinemaDockIconTints()
            }
        }
        host.cinemaProgressContainer?.visibility = cinemaTransportVisibility
        host.drasazaTimeCurrent?.visibility = cinemaTransportVisibility
        host.drasazaTimeTotal?.visibility = cinemaTransportVisibility
        controlsDock.speedButton?.visibility = vodVisibility
        controlsDock.nightModeButton?.visibility = View.VISIBLE
        controlsDock.iptvJumpButton?.visibility = if (liveChannel) View.VISIBLE else View.GONE
        controlsDock.iptvGuideButton?.visibility = if (liveChannel) View.VISIBLE else View.GONE
        host.iptvStartOverController.updateIptvStartOverButton(channel)
        host.iptvStartOverController.updateIptvStartOverSeekButton()
        // With the recording engine on, the button counts as supported either when the service is
        // supported or when it needs the legacy permission.
        val recordingSupported =
            if (host.iptvRecordingActionsController.recordingEngineEnabled) {
                LiveRecordingService.isSupported(activity) || LiveRecordingService.needsLegacyPermission(activity)
            } else {
                IptvRecordingController.isSupported()
            }
        controlsDock.iptvRecordButton?.visibility = if (liveChannel && recordingSupported) {
            View.VISIBLE
        } else {
            View.GONE
        }
        host.iptvRecordingActionsController.updateRecordButtonState()
        // A guide left open from a live channel is closed when a non-live channel is shown.
        if (!liveChannel && host.iptvGuideController.iptvGuideVisible) {
            host.iptvGuideController.hideIptvGuide()
        }
        // On live channels the cinema seek flags are cleared and the thumb is hidden. Focus moves
        // to pause if it sat on the now hidden progress container.
        if (liveChannel) {
            host.cinemaSeekMode = false
            host.cinemaSeekWasPlaying = false
            host.cinemaProgressThumb?.visibility = View.INVISIBLE
            host.cinemaSpeedIndicator?.visibility = View.GONE
            if (activity.currentFocus == host.cinemaProgressContainer) {
                host.pauseButton?.requestFocus()
            }
        }
    }

    fun onPrevChannelClicked(view: View) {
        host.hideControlsMenu()
        // The offset -1 steps one channel back through the guide navigator, after the controls
        // menu is hidden.
        host.iptvGuideController.navigator.zapIptvChannel(-1)
    }

    fun onRecordClicked(view: View) {
        host.hideControlsMenu()
        host.iptvRecordingActionsController.toggleIptvRecording()
    }

    fun onNextChannelClicked(view: View) {
        host.hideControlsMenu()
        // The offset 1 steps one channel forward.
        host.iptvGuideController.navigator.zapIptvChannel(1)
    }

    private fun applyLiveIptvControlStyle() {
        val theme = host.guideTokens
        // Without tokens, fixed premium drawables and text colour are used and nothing is cached,
        // so restoreCinemaDockIconTints later finds empty maps and returns.
        if (theme == null) {
            host.playerView.findViewById<View?>(AppResourceIds.id.drasaza_controls_buttons)
                ?.setBackgroundResource(AppResourceIds.drawable.iptv_premium_panel_bg)
            for (button in liveIptvDockButtons()) {
                button.setBackgroundResource(AppResourceIds.drawable.iptv_premium_button_bg)
                button.setTextColor(ContextCompat.getColorStateList(activity, AppResourceIds.color.iptv_premium_button_text))
            }
            return
        }
        // The panel corner radius in dp depends on guide style: EDITION 8, GLASS 22, any other
        // style 4. The border width is 1 dp.
        val panelRadius = when (host.guideStyle) {
            GuideStyle.EDITION -> host.dp(8).toFloat()
            GuideStyle.GLASS -> host.dp(22).toFloat()
            else -> host.dp(4).toFloat()
        }
        host.playerView.findViewById<View?>(AppResourceIds.id.drasaza_controls_buttons)?.background =
            theme.panelDrawable(panelRadius, host.dp(1))

        // The button radius is smaller than the panel's: EDITION 6, GLASS 16, any other style 3
        // dp.
        val buttonRadius = when (host.guideStyle) {
            GuideStyle.EDITION -> host.dp(6).toFloat()
            GuideStyle.GLASS -> host.dp(16).toFloat()
            else -> host.dp(3).toFloat()
        }
        for (button in liveIptvDockButtons()) {
            // Only the first styling pass captures the originals; a later pass would otherwise
            // record the themed tint as the original.
            if (!cinemaIconTints.containsKey(button)) {
                cinemaIconTints[button] = button.compoundDrawableTintList
                cinemaButtonTypefaces[button] = button.typeface
            }
            button.background = theme.buttonBackground(buttonRadius)
            val textColors = theme.buttonTextColors()
            button.setTextColor(textColors)
            button.compoundDrawableTintList = textColors
            // Only CONSOLE switches to the mono font; if guideTypeface returns null, the current
            // typeface is kept.
            if (host.guideStyle == GuideStyle.CONSOLE) {
                button.typeface = host.guideTypeface(theme.monoFont) ?: button.typeface
            }
        }
    }

    private fun arrangeLiveIptvControlDock() {
        val controlsButtons = host.playerView.findViewById<LinearLayout?>(AppResourceIds.id.drasaza_controls_buttons)
            ?: return
        // listOfNotNull drops buttons that are absent, including dividers that findViewById does
        // not find.
        val liveOrder = listOfNotNull(
            controlsDock.audioButton,
            controlsDock.subtitleButton,
            controlsDock.aspectButton,
            host.playerView.findViewById<View>(AppResourceIds.id.drasaza_controls_left_divider),
            controlsDock.iptvPrevButton,
            host.pauseButton,
            controlsDock.iptvStartOverButton,
            controlsDock.iptvStartOverSeekButton,
            controlsDock.iptvNextButton,
            host.playerView.findViewById<View>(AppResourceIds.id.drasaza_controls_right_divider),
            controlsDock.iptvGuideButton,
            controlsDock.iptvJumpButton,
            controlsDock.iptvRecordButton,
            controlsDock.nightModeButton,
        )
        replaceControlDockOrder(controlsButtons, liveOrder)
    }

    /**
     * Lists the buttons that receive live theming and tint restoring. Unlike the live order, this
     * includes the speed and playlist buttons and leaves out the guide button and the dividers.
     */
    private fun liveIptvDockButtons(): List<AppCompatButton> = listOfNotNull(
        controlsDock.audioButton,
        controlsDock.subtitleButton,
        controlsDock.aspectButton,
        host.pauseButton,
        controlsDock.speedButton,
        controlsDock.nightModeButton,
        controlsDock.iptvPrevButton,
        controlsDock.iptvNextButton,
        controlsDock.iptvJumpButton,
        controlsDock.iptvStartOverButton,
        controlsDock.iptvStartOverSeekButton,
        controlsDock.iptvRecordButton,
        host.playerView.findViewById<AppCompatButton>(AppResourceIds.id.drasaza_playlist_button),
    )

    // Desired views come first, followed by any original dock views not listed; relayout only if the order changed.
    private fun replaceControlDockOrder(controlsButtons: LinearLayout, desiredOrder: List<View?>) {
        // Example: original [A,B,C,D] with desired [C,A] gives [C,A,B,D].
        val normalizedOrder = ArrayList<View?>()
        for (view in controlsDock.originalControlDockOrder) {
            if (!desiredOrder.contains(view)) {
                normalizedOrder.add(view)
            }
        }
        normalizedOrder.addAll(0, desiredOrder)
        // If the child count and every position already match, it returns without removing any
        // views, which avoids a needless relayout.
        if (controlsButtons.childCount == normalizedOrder.size) {
            var sameOrder = true
            for (index in normalizedOrder.indices) {
                if (controlsButtons.getChildAt(index) != normalizedOrder[index]) {
                    sameOrder = false
                    break
                }
            }
            if (sameOrder) {
                return
            }
        }
        // The same view instances are detached and re-added in the new order.
        controlsButtons.removeAllViews()
        for (view in normalizedOrder) {
            controlsButtons.addView(view)
        }
    }

    private fun restoreCinemaDockIconTints() {
        // An empty map means themed live styling never ran, so there is nothing to put back.
        if (cinemaIconTints.isEmpty()) {
            return
        }
        for (button in liveIptvDockButtons()) {
            if (cinemaIconTints.containsKey(button)) {
                button.compoundDrawableTintList = cinemaIconTints[button]
            }
            if (cinemaButtonTypefaces.containsKey(button)) {
                button.typeface = cinemaButtonTypefaces[button]
            }
        }
    }

    private fun restoreCinemaIptvControlStyle() {
        restoreOriginalControlDockOrder()
        host.playerView.findViewById<View?>(AppResourceIds.id.drasaza_controls_buttons)
            ?.setBackgroundResource(AppResourceIds.drawable.cinema_dock_bg)
        // Resets background and text colour to the cinema resources. The pause button is handled
        // after this with the play-button resources.
        for (button in listOfNotNull(
            controlsDock.audioButton,
            controlsDock.subtitleButton,
            controlsDock.aspectButton,
            controlsDock.speedButton,
            controlsDock.nightModeButton,
            controlsDock.iptvPrevButton,
            controlsDock.iptvNextButton,
            controlsDock.iptvGuideButton,
            controlsDock.iptvJumpButton,
            controlsDock.iptvStartOverButton,
            controlsDock.iptvStartOverSeekButton,
            controlsDock.iptvRecordButton,
        )) {
            button.setBackgroundResource(AppResourceIds.drawable.cinema_button_bg)
            button.setTextColor(ContextCompat.getColorStateList(activity, AppResourceIds.color.cinema_control_button_text))
        }
        host.pauseButton?.let { playPause ->
            playPause.setBackgroundResource(AppResourceIds.drawable.cinema_play_button_bg)
            playPause.setTextColor(ContextCompat.getColorStateList(activity, AppResourceIds.color.cinema_play_button_text))
        }
    }

    private fun restoreOriginalControlDockOrder() {
        val controlsButtons = host.playerView.findViewById<LinearLayout?>(AppResourceIds.id.drasaza_controls_buttons)
        // Passing the original order as the desired list reproduces it exactly, because no
        // leftover views remain to append.
        if (controlsButtons != null && controlsDock.originalControlDockOrder.isNotEmpty()) {
            replaceControlDockOrder(controlsButtons, controlsDock.originalControlDockOrder)
        }
    }
}
