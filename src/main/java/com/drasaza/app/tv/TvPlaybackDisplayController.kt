package com.drasaza.app.tv

import android.content.Intent
import android.media.audiofx.AudioEffect
import android.media.audiofx.LoudnessEnhancer
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.drasaza.app.audio.NativeAudioRouting
import com.drasaza.app.diagnostics.DiagnosticFileLog
import com.drasaza.app.profiles.NativePlayerPreferences

/**
 * How the picture and sound are presented: night mode (a loudness enhancer on the player's audio
 * session), playback speed, aspect (the player view's resize mode), the audio track, the system
 * audio-effect session and the display-match mode. The dock calls the cycles and the dialogs when
 * there is no unified menu; the menu calls the choices directly.
 */
class TvPlaybackDisplayController(
    private val activity: AppCompatActivity,
    private val host: Host
) {
    interface Host {
        val player: ExoPlayer?
        val playerView: PlayerView
        val trackSelector: DefaultTrackSelector?
        val playerPreferences: NativePlayerPreferences
        val nativeAudioRouting: NativeAudioRouting
        val controlsDockController: TvControlsDockController
        fun showStatusPillTransient(message: String)
        /** The language of the audio track the user picked; an IPTV series keeps it. */
        fun onAudioLanguagePicked(language: String?)
    }

    private class AudioTrack(val group: androidx.media3.common.Tracks.Group, val index: Int, val label: String)

    val nightModeLabels = listOf("Off", "Low", "Medium", "High")
    private val nightModeGainsMb = intArrayOf(0, 600, 1000, 1500)
    var nightModeIndex = 0
        private set
    var loudnessEnhancer: LoudnessEnhancer? = null
        private set

    /** Hands the player's audio session to the system's audio effects (equalizer apps). */
    val systemAudioEffectsEnabled: Boolean by lazy {
        host.playerPreferences.getBoolean("player_system_audio_effects", false)
    }
    private var openEffectSession = 0

    internal val displayMatchMode: TvContentDisplayMatchMode by lazy {
        TvContentDisplayMatchMode.fromStorage(host.playerPreferences.getString("player_display_match_mode", null))
    }

    val playbackSpeeds: Array<Float> = arrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
    var playbackSpeedIndex = 2
        private set

    private val resizeModes = intArrayOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT,
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        AspectRatioFrameLayout.RESIZE_MODE_FILL
    )
    val resizeModeLabels: Array<String> = arrayOf("Contain", "Cover", "Stretch")
    var resizeModeIndex = 0
        private set

    /** Logs each decoder the player opens, with whether it is a software or hardware one. */
    val decoderAnalyticsListener: AnalyticsListener = object : AnalyticsListener {
        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime, decoderName: String,
            initializedTimestampMs: Long, initializationDurationMs: Long
        ) = logDecoder("video", decoderName, initializationDurationMs)

        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime, decoderName: String,
            initializedTimestampMs: Long, initializationDurationMs: Long
        ) = logDecoder("audio", decoderName, initializationDurationMs)
    }

    private fun logDecoder(kind: String, name: String, tookMs: Long) {
        DiagnosticFileLog.record(
            "android_tv_player", "decoder",
            "$kind decoder=$name status=${androidDecoderStatus(name)} init_ms=$tookMs"
        )
    }

    // ── Night mode ──

    fun initializeLoudnessEnhancer() {
        if (nightModeIndex <= 0 || loudnessEnhancer != null) return
        val sessionId = host.player?.audioSessionId ?: 0
        if (sessionId == 0) return
        loudnessEnhancer = try {
            LoudnessEnhancer(sessionId).apply {
                setTargetGain(nightModeGainsMb[nightModeIndex])
                enabled = true
            }
        } catch (e: Exception) {
            Log.w("AndroidTvPlayer", "Loudness enhancer unavailable on session $sessionId", e)
            null
        }
    }

    fun releaseLoudnessEnhancer() {
        loudnessEnhancer?.let { runCatching { it.release() } }
        loudnessEnhancer = null
    }

    /** Chooses night-mode level [index] (0 = off): audio routing, the enhancer and the label follow. */
    fun onAudioNightModeChosen(index: Int) {
        nightModeIndex = index.coerceIn(0, nightModeLabels.size - 1)
        val speed = playbackSpeeds[playbackSpeedIndex]
        if (host.nativeAudioRouting.update(nightModeIndex > 0, systemAudioEffectsEnabled, speed)) {
            host.nativeAudioRouting.reprepare(host.player, speed)
        }
        releaseLoudnessEnhancer()
        initializeLoudnessEnhancer()
        updateNightModeButtonLabel()
    }

    fun showNightModeDialog() {
        AlertDialog.Builder(activity)
            .setTitle("Night mode")
            .setItems(marked(nightModeLabels, nightModeIndex)) { _, which ->
                TvPlaybackDisplaySupplier(this, which, 0).invoke()
            }
            .show()
    }

    fun updateNightModeButtonLabel() {
        val button = host.controlsDockController.nightModeButton ?: return
        button.text = if (nightModeIndex == 0) "Night" else "Night ${nightModeLabels[nightModeIndex]}"
        host.controlsDockController.refreshOttCaptionFor(button)
    }

    /**
     * Opens the system audio-effect session on [sessionId] while [systemAudioEffectsEnabled], closing
     * the one opened before; with the setting off, or no session, any open one is closed.
     */
    fun syncAudioEffectSession(sessionId: Int = host.player?.audioSessionId ?: 0) {
        val target = if (systemAudioEffectsEnabled) sessionId else 0
        if (target == openEffectSession) return
        if (openEffectSession != 0) sendEffectSession(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, openEffectSession)
        if (target != 0) sendEffectSession(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, target)
        openEffectSession = target
    }

    private fun sendEffectSession(action: String, sessionId: Int) {
        activity.sendBroadcast(Intent(action).apply {
            putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId)
            putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity.packageName)
            putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MOVIE)
        })
    }

    // ── Speed ──

    fun selectPlaybackSpeed(index: Int) {
        if (index !in playbackSpeeds.indices) return
        playbackSpeedIndex = index
        val speed = playbackSpeeds[index]
        val routingChanged = host.nativeAudioRouting.update(nightModeIndex > 0, systemAudioEffectsEnabled, speed)
        host.nativeAudioRouting.setPlaybackSpeed(host.player, speed, routingChanged)
    }

    fun cyclePlaybackSpeed() {
        selectPlaybackSpeed((playbackSpeedIndex + 1) % playbackSpeeds.size)
        val speed = playbackSpeeds[playbackSpeedIndex]
        host.showStatusPillTransient(if (speed == speed.toInt().toFloat()) "Speed ${speed.toInt()}×" else "Speed $speed×")
    }

    // ── Aspect ──

    fun applyResizeMode() {
        host.playerView.setResizeMode(resizeModes[resizeModeIndex])
    }

    fun onAspectRatioChosen(index: Int) {
        if (index !in resizeModes.indices) return
        resizeModeIndex = index
        applyResizeMode()
        updateAspectButtonLabel()
    }

    fun cycleAspectRatio() {
        onAspectRatioChosen((resizeModeIndex + 1) % resizeModes.size)
    }

    fun updateAspectButtonLabel() {
        val button = host.controlsDockController.aspectButton ?: return
        button.text = resizeModeLabels[resizeModeIndex]
        host.controlsDockController.refreshOttCaptionFor(button)
    }

    // ── Audio track ──

    private fun audioTracks(): List<AudioTrack> {
        val groups = host.player?.currentTracks?.groups ?: return emptyList()
        return groups.filter { it.type == C.TRACK_TYPE_AUDIO }.flatMap { group ->
            (0 until group.length).filter { group.isTrackSupported(it) }
                .map { AudioTrack(group, it, buildAudioTrackLabel(group.getTrackFormat(it))) }
        }
    }

    fun audioTrackLabels(): List<String> = audioTracks().map { it.label }

    fun currentAudioTrackIndex(): Int = audioTracks().indexOfFirst { it.group.isTrackSelected(it.index) }

    fun selectAudioTrack(index: Int) {
        val track = audioTracks().getOrNull(index) ?: return
        val selector = host.trackSelector ?: return
        selector.setParameters(
            selector.parameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .setOverrideForType(TrackSelectionOverride(track.group.mediaTrackGroup, listOf(track.index)))
                .build()
        )
        host.onAudioLanguagePicked(track.group.getTrackFormat(track.index).language)
    }

    fun showAudioTrackDialog() {
        val labels = audioTrackLabels()
        if (labels.isEmpty()) {
            host.showStatusPillTransient("No audio tracks")
            return
        }
        AlertDialog.Builder(activity)
            .setTitle("Audio track")
            .setItems(marked(labels, currentAudioTrackIndex())) { _, which ->
                TvPlaybackDisplaySupplier(this, which, 1).invoke()
            }
            .show()
    }

    private fun marked(labels: List<String>, current: Int): Array<CharSequence> =
        labels.mapIndexed { i, label -> if (i == current) "✓ $label" else label }.toTypedArray()

    companion object {
        @JvmStatic
        fun onAudioNightModeChosen(controller: TvPlaybackDisplayController, position: Int): Any =
            controller.onAudioNightModeChosen(position)

        @JvmStatic
        fun selectAudioTrack(controller: TvPlaybackDisplayController, position: Int): Any =
            controller.selectAudioTrack(position)

        @JvmStatic
        fun onAspectRatioChosen(controller: TvPlaybackDisplayController, position: Int): Any =
            controller.onAspectRatioChosen(position)
    }
}
