package com.drasaza.app.tv

import android.media.audiofx.LoudnessEnhancer
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import com.drasaza.app.audio.NativeAudioRouting
import com.drasaza.app.diagnostics.DiagnosticFileLog
import com.drasaza.app.profiles.NativePlayerPreferences

/**
 * What the viewer sets about the picture and the sound: night mode (a loudness boost), the
 * aspect of the picture, the playback speed and the audio track, with the dock's labels and the
 * dialogs that stand in when there is no unified menu.
 */
class TvPlaybackDisplayController(
    private val activity: AppCompatActivity,
    private val host: Host,
) {
    interface Host {
        val player: ExoPlayer?
        val trackSelector: DefaultTrackSelector?
        val playerView: PlayerView
        val controlsDockController: TvControlsDockController
        val nativeAudioRouting: NativeAudioRouting
        val playerPreferences: NativePlayerPreferences
    }

    val playbackSpeeds = arrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
    var playbackSpeedIndex = playbackSpeeds.indexOf(1f)
        private set
    val nightModeLabels = arrayOf("Off", "Low", "Medium", "High")
    var nightModeIndex = 0
        private set
    val resizeModeLabels = arrayOf("Fit", "Fill", "Zoom")
    var resizeModeIndex = 0
        private set
    var loudnessEnhancer: LoudnessEnhancer? = null
        private set
    private var audioSessionId = C.AUDIO_SESSION_ID_UNSET

    val systemAudioEffectsEnabled: Boolean
        get() = host.playerPreferences.getBoolean("player_system_audio_effects", false)
    internal val displayMatchMode: TvContentDisplayMatchMode
        get() = TvContentDisplayMatchMode.fromStorage(host.playerPreferences.getString("player_display_match_mode", null))

    /** Notes which decoders the player picked, for the diagnostics log. */
    val decoderAnalyticsListener = object : AnalyticsListener {
        override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
            DiagnosticFileLog.record("player", "video_decoder", decoderName)
        }

        override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
            DiagnosticFileLog.record("player", "audio_decoder", decoderName)
        }
    }

    // ---- Night mode ----
    fun initializeLoudnessEnhancer() {
        releaseLoudnessEnhancer()
        if (nightModeIndex == 0 || audioSessionId == C.AUDIO_SESSION_ID_UNSET) return
        loudnessEnhancer = runCatching {
            LoudnessEnhancer(audioSessionId).apply {
                setTargetGain(NIGHT_MODE_GAIN_MB[nightModeIndex])
                enabled = true
            }
        }.getOrNull()
    }

    fun releaseLoudnessEnhancer() {
        loudnessEnhancer?.release()
        loudnessEnhancer = null
    }

    /** Follows the player's audio session, which the loudness boost is attached to. */
    fun syncAudioEffectSession(sessionId: Int = audioSessionId) {
        audioSessionId = sessionId
        initializeLoudnessEnhancer()
    }

    fun onNightModeChosen(index: Int) {
        nightModeIndex = index.coerceIn(0, nightModeLabels.lastIndex)
        refreshAudioRouting(false)
        initializeLoudnessEnhancer()
        updateNightModeButtonLabel()
    }

    fun showNightModeDialog() {
        AlertDialog.Builder(activity)
            .setTitle("Night mode")
            .setItems(nightModeLabels) { _, which -> onNightModeChosen(which) }
            .show()
    }

    fun updateNightModeButtonLabel() {
        host.controlsDockController.nightModeButton?.text = "Night: ${nightModeLabels[nightModeIndex]}"
    }

    // ---- Aspect ----
    fun applyResizeMode() {
        host.playerView.setResizeMode(RESIZE_MODES[resizeModeIndex])
    }

    fun cycleAspectRatio() {
        resizeModeIndex = (resizeModeIndex + 1) % resizeModeLabels.size
        applyResizeMode()
        updateAspectButtonLabel()
    }

    fun updateAspectButtonLabel() {
        host.controlsDockController.aspectButton?.text = resizeModeLabels[resizeModeIndex]
    }

    // ---- Speed ----
    fun setPlaybackSpeed(speed: Float) {
        playbackSpeedIndex = playbackSpeeds.indexOf(speed).takeIf { it >= 0 } ?: return
        refreshAudioRouting(true)
        host.controlsDockController.speedButton?.text = speedLabel(speed)
    }

    fun cyclePlaybackSpeed() = setPlaybackSpeed(playbackSpeeds[(playbackSpeedIndex + 1) % playbackSpeeds.size])

    /** Night mode, system effects and a speed other than 1x need PCM audio; a change re-prepares the player. */
    private fun refreshAudioRouting(applySpeed: Boolean) {
        val speed = playbackSpeeds[playbackSpeedIndex]
        val changed = host.nativeAudioRouting.update(nightModeIndex > 0, systemAudioEffectsEnabled, speed)
        if (applySpeed || changed) host.nativeAudioRouting.setPlaybackSpeed(host.player, speed, changed)
    }

    // ---- Audio tracks ----
    private fun audioTracks() = host.player?.currentTracks?.groups.orEmpty()
        .filter { it.type == C.TRACK_TYPE_AUDIO }
        .flatMap { group -> (0 until group.length).filter { group.isTrackSupported(it) }.map { group to it } }

    fun audioTrackLabels(): List<String> = audioTracks().mapIndexed { index, (group, track) ->
        val format = group.getTrackFormat(track)
        format.label ?: format.language?.let { java.util.Locale.forLanguageTag(it).displayLanguage.ifEmpty { it } } ?: "Track ${index + 1}"
    }

    fun selectedAudioTrackIndex(): Int = audioTracks().indexOfFirst { (group, track) -> group.isTrackSelected(track) }.coerceAtLeast(0)

    fun selectAudioTrack(index: Int) {
        val (group, track) = audioTracks().getOrNull(index) ?: return
        val selector = host.trackSelector ?: return
        selector.setParameters(selector.buildUponParameters().setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, track)))
    }

    fun showAudioTrackDialog() {
        val labels = audioTrackLabels()
        if (labels.isEmpty()) return
        AlertDialog.Builder(activity)
            .setTitle("Audio")
            .setItems(labels.toTypedArray()) { _, which -> selectAudioTrack(which) }
            .show()
    }

    private companion object {
        val NIGHT_MODE_GAIN_MB = intArrayOf(0, 400, 800, 1200)
        val RESIZE_MODES = intArrayOf(PlayerView.RESIZE_MODE_FIT, PlayerView.RESIZE_MODE_FILL, PlayerView.RESIZE_MODE_ZOOM)
        fun speedLabel(speed: Float) = if (speed == speed.toInt().toFloat()) "${speed.toInt()}x" else "${speed}x"
    }
}
