/*
 * Tunes IPTV channels into the host's ExoPlayer and keeps live channels playing through stalls and
 * format errors. setIptvMediaItem is the single path that hands a URL to the player; it decides
 * strict TS demuxing, a forced HLS MIME type, recording finalization and twin-trial cleanup from
 * the URL sets held here. IptvLiveRecovery drives recovery through callbacks: it checks
 * eligibility, shows the reconnect pill, then calls performIptvLiveRetune, which may pin strict
 * TS, hand off to the twin trial, or retune the same URL. retryIptvAsHlsIfUnrecognized is a
 * separate error path that retunes once as HLS.
 */
package com.drasaza.app.tv

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import androidx.media3.ui.PlayerView

/**
 * IPTV tune / live-recovery / twin-trial controller.
 */
class TvIptvTuneController(
    private val activity: AppCompatActivity,
    private val host: Host,
) {
    /**
     * True only while performIptvLiveRetune is inside setIptvMediaItem, which reads it to report
     * the tune as a retune and to keep the pill visible; the finally block clears it even if the
     * tune throws.
     */
    internal var iptvLiveRetuneInFlight = false
    /**
     * URLs already retried as HLS; nothing here removes them, so each later tune of such a URL
     * gets the M3U8 MIME type, a second HLS retry is refused, and twins in this set are never
     * trialled.
     */
    internal val iptvHlsForcedUrls = HashSet<String>()

    /**
     * Last URL given to the player, which may differ from the channel URL during a twin trial;
     * retunes reuse it and URL changes are detected against it.
     */
    internal var currentIptvStreamUrl: String? = null
    private var iptvReconnectPill: TextView? = null
    /**
     * Built on first use with a main-looper handler, and its callbacks call back into this
     * controller.
     */
    val iptvLiveRecovery by lazy {
        IptvLiveRecovery(
            Handler(Looper.getMainLooper()),
            object : IptvLiveRecovery.Callbacks {
                override fun isEligible() = iptvLiveRecoveryEligible()
                override fun onEpisodeVisible(attempt: Int) {
                    showIptvReconnectPill("Reconnecting…")
                }
                override fun performRetune(source: String, attempt: Int) {
                    performIptvLiveRetune(source, attempt)
                }
                override fun onRecovered() {
                    hideIptvReconnectPill()
                    // Holds the last frame across future resets only while still in IPTV mode.
                    if (host.isIptvMode) host.playerView.setKeepContentOnPlayerReset(true)
                }
                override fun onSurrender(source: String) {
                    host.iptvTuneDiagnostics.onRecovery(source, "surrender")
                    // After surrender the frozen frame is no longer kept; an "auth" source gets
                    // the refused-stream message, any other source the generic one.
                    host.playerView.setKeepContentOnPlayerReset(false)
                    showIptvReconnectPill(
                        if (source == "auth") "Stream refused (expired or blocked) — press play to retry"
                        else "Stream lost — press play to retry"
                    )
                }
            }
        )
    }

    /**
     * URLs pinned to strict TS after repeated video stalls; once two are pinned, every tune uses
     * strict TS.
     */
    private val iptvStrictTsUrls = HashSet<String>()
    /**
     * Device check runs once per controller and forces strict TS on every tune when true.
     */
    private val iptvStartsWithStrictTs by lazy {
        IptvDeviceQuirks.startsIptvWithStrictTs(Build.MANUFACTURER, Build.MODEL, Build.DEVICE)
    }
    internal val trial = TvIptvTwinTrial(activity, host, this)

    private fun dpToPx(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private fun performIptvLiveRetune(reason: String, attempt: Int) {
        // Does nothing if the index is out of range or the channel isn't live.
        val channel = host.iptvChannels.getOrNull(host.currentIptvIndex)?.takeIf { it.isLive } ?: return
        // A start-over session retunes from the channel URL; otherwise it stays on the current
        // stream URL (possibly a twin) and falls back to the channel URL.
        val url = if (host.iptvStartOverActive) channel.url else currentIptvStreamUrl ?: channel.url
        // Start-over state is cleared before going live so the controls show live presentation for
        // the retuned stream.
        if (host.iptvStartOverActive || host.iptvStartOverLoading) {
            host.iptvStartOverActive = false
            host.iptvStartOverLoading = false
            host.iptvStartOverTimelineVisible = false
            host.iptvStartOverController.iptvCatchupToken++
            host.controlsDockController.styler.updateIptvControlPresentation(channel)
        }
        host.iptvTuneDiagnostics.onRecovery(reason, "retune", "attempt=$attempt")
        // A repeated video stall on a non-segmented stream pins its URL to strict TS demuxing.
        if (reason == "video-stall" && attempt >= 2 &&
            !host.iptvRecordingActionsController.isCurrentIptvSegmented() &&
            !host.iptvStrictTsActive && iptvStrictTsUrls.add(url)
        ) {
            // Logged only the first time, since add returns false for a URL already pinned; the
            // retune below then picks strict TS up in setIptvMediaItem.
            host.iptvTuneDiagnostics.onRecovery(reason, "strict-ts")
        }
        // A repeated video stall on a segmented stream tries its TS twin URL instead.
        if (reason == "video-stall" && attempt >= 2 &&
            host.iptvRecordingActionsController.isCurrentIptvSegmented() && trial.iptvTwinTrialOriginalUrl == null &&
            url !in trial.iptvTwinFailedUrls
        ) {
            // Example: the first stall retunes normally; a second stall (attempt 2) on a segmented
            // URL with a usable twin starts a trial instead, and the return skips the plain
            // retune.
            val twin = xtreamTsTwin(url)
            if (twin != null && twin !in iptvHlsForcedUrls) {
                trial.beginIptvTwinTrial(channel, url, twin)
                return
            }
        }
        // setIptvMediaItem only finalizes a recording when the URL changes, so a same-URL retune
        // would otherwise keep recording across the stall.
        if (host.iptvRecordingController.isActive) {
            host.iptvRecordingActionsController.finalizeIptvRecordingIfActive()
            host.iptvRecordingActionsController.updateRecordButtonState()
        }
        // Marks the following tune as recovery-spawned; see setIptvMediaItem's setExpectRetune
        // call.
        iptvLiveRetuneInFlight = true
        try {
            setIptvMediaItem(channel, url)
        } finally {
            iptvLiveRetuneInFlight = false
        }
    }

    private fun showIptvReconnectPill(text: String) {
        // The pill is created once, added over the activity content, bottom-centred 56dp up, and
        // reused with new text after that.
        val pill = iptvReconnectPill ?: TextView(activity).also { view ->
            view.setTextColor(Color.WHITE)
            view.textSize = 16f
            view.typeface = Typeface.DEFAULT_BOLD
            view.setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10))
            view.background = GradientDrawable().apply {
                setColor(Color.parseColor("#CC101418"))
                cornerRadius = dpToPx(22).toFloat()
            }
            activity.addContentView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = dpToPx(56)
            })
            iptvReconnectPill = view
        }
        pill.text = text
        pill.visibility = View.VISIBLE
    }

    fun hideIptvReconnectPill() {
        iptvReconnectPill?.visibility = View.GONE
    }

    /**
     * All of these must hold: IPTV mode in a live activity, a valid live channel, no sleep stop or
     * end-of-item sleep timer, any Stremio channel already reporting a winner, and a non-null
     * player with playWhenReady set.
     */
    fun iptvLiveRecoveryEligible(): Boolean {
        if (!host.isIptvMode || activity.isFinishing || activity.isDestroyed) return false
        val channel = host.iptvChannels.getOrNull(host.currentIptvIndex) ?: return false
        if (!channel.isLive) return false
        if (host.sleepStopLatched || host.sleepTimerController.sleepTimerMode == SleepTimerMode.END_OF_ITEM) return false
        if (host.iptvChannelStartController.iptvStremioChannelKey != null &&
            !host.iptvChannelStartController.iptvStremioWinnerReported) return false
        return host.player?.playWhenReady == true
    }

    /**
     * Returns true only when an HLS retune was started; false means no state was changed.
     */
    fun retryIptvAsHlsIfUnrecognized(error: PlaybackException): Boolean {
        val url = currentIptvStreamUrl ?: return false
        if (url in iptvHlsForcedUrls) return false

        // Walks the whole cause chain so a format exception wrapped inside the playback error is
        // still found.
        var cause: Throwable? = error
        var hlsMismatch = false
        while (cause != null) {
            if (cause is UnrecognizedInputFormatException) {
                hlsMismatch = true
                break
            }
            cause = cause.cause
        }
        if (!hlsMismatch) return false

        val channel = host.iptvChannels.getOrNull(host.currentIptvIndex) ?: return false
        // The recording can't continue once the stream is retried as HLS — stop and delete it.
        if (host.iptvRecordingController.isActive) {
            host.iptvRecordingController.abortAndDelete()
            Toast.makeText(activity, "Recording stopped — this channel is HLS", Toast.LENGTH_LONG).show()
        }
        // Added before the retune so the item gets the M3U8 MIME type, and a second failure on
        // this URL returns false at the set check above.
        iptvHlsForcedUrls.add(url)
        setIptvMediaItem(channel, url)
        host.iptvRecordingActionsController.updateRecordButtonState()
        // Re-arm the Stremio stall watchdog for the HLS retry.
        if (host.iptvChannelStartController.iptvStremioChannelKey != null) {
            // Only channels with a Stremio key are watched for stalls.
            host.iptvChannelStartController.armIptvStremioStallWatchdog()
        }
        return true
    }

    /**
     * Order matters: recording and trial state are settled against the old currentIptvStreamUrl
     * before it is overwritten.
     */
    fun setIptvMediaItem(entry: IptvChannelEntry, streamUrl: String) {
        // Switching to a different URL finalizes an active recording; same-URL retunes keep it.
        if (host.iptvRecordingController.isActive && streamUrl != currentIptvStreamUrl) {
            host.iptvRecordingActionsController.finalizeIptvRecordingIfActive()
        }
        val metadata = MediaMetadata.Builder()
            .setTitle(entry.name)
            .setArtist(entry.group ?: "IPTV")
            .build()
        // Headers and URL are stored on the host and here before the player item is replaced.
        host.currentIptvHttpHeaders = entry.httpHeaders
        currentIptvStreamUrl = streamUrl
        // Moving off the twin trial URL ends the trial.
        if (trial.iptvTwinTrialUrl != null && streamUrl != trial.iptvTwinTrialUrl) {
            trial.clearIptvTwinTrial()
        }
        // A parked twin restore only survives while its twin URL is being tuned.
        if (trial.iptvTwinTrialRestoreOriginal != null &&
            streamUrl != trial.iptvTwinTrialRestoreTwin
        ) trial.clearParkedIptvTwinRestore()
        // Example: with URLs A and B pinned after stalls, tuning an unrelated URL C still runs
        // strict because the set size is 2; twin trial and preferred twin URLs are always strict.
        host.iptvStrictTsActive = iptvStartsWithStrictTs || streamUrl in iptvStrictTsUrls ||
            iptvStrictTsUrls.size >= 2 ||
            streamUrl == trial.iptvTwinTrialUrl || streamUrl in trial.iptvTwinPreferredUrls.values
        host.iptvTuneDiagnostics.onTuneStart(entry.name, streamUrl, entry.isLive, streamUrl in iptvHlsForcedUrls)
        if (iptvStartsWithStrictTs) {
            host.iptvTuneDiagnostics.note("demux=strict reason=device-quirk")
        }
        // Recovery episode bookkeeping: this tune is a retune only when spawned by
        // the recovery controller.
        iptvLiveRecovery.setExpectRetune(iptvLiveRetuneInFlight)
        iptvLiveRecovery.onTuneStarted()
        // A first tune (or a switch to another channel) drops any lingering pill from the
        // previous stream; a retune leaves it up until playback actually recovers.
        if (!iptvLiveRetuneInFlight) hideIptvReconnectPill()
        // Keep the last frame on screen while the new stream loads.
        host.playerView.setKeepContentOnPlayerReset(true)
        val mediaItem = MediaItem.Builder()
            .setUri(streamUrl)
            .setMediaMetadata(metadata)
            .apply {
                if (streamUrl in iptvHlsForcedUrls) {
                    setMimeType(MimeTypes.APPLICATION_M3U8)
                }
            }
            .build()
        // Live channels always start at the default position; non-live entries resume only when
        // resumePositionMs is above 0.
        val positionMs = if (entry.isLive) 0L else entry.resumePositionMs
        // With a null player nothing is loaded, but progress updates and the record button are
        // still refreshed below.
        host.player?.apply {
            if (positionMs > 0L) {
                // Both branches notify subtitle readiness before replacing the item.
                host.subtitleTrackReadiness.onMediaReplacement()
                setMediaItem(mediaItem, positionMs)
            } else {
                host.subtitleTrackReadiness.onMediaReplacement()
                setMediaItem(mediaItem)
            }
            // prepare runs after setMediaItem, and playWhenReady plus play starts playback as soon
            // as the stream is ready.
            prepare()
            playWhenReady = true
            play()
        }
        host.restartProgressUpdates()
        host.iptvRecordingActionsController.updateRecordButtonState()
    }

    /**
     * Everything the controller needs from its owner; the var members are written here: strict TS,
     * the three start-over flags and the current HTTP headers.
     */
    interface Host {
        val isIptvMode: Boolean
        val iptvChannels: List<IptvChannelEntry>
        val currentIptvIndex: Int
        val iptvTuneDiagnostics: IptvTuneDiagnostics
        val iptvRecordingController: IptvRecordingController
        val iptvRecordingActionsController: TvIptvRecordingActionsController
        var iptvStrictTsActive: Boolean
        var iptvStartOverActive: Boolean
        var iptvStartOverLoading: Boolean
        var iptvStartOverTimelineVisible: Boolean
        val iptvStartOverController: TvIptvStartOverController
        val controlsDockController: TvControlsDockController
        val player: ExoPlayer?
        val playerView: PlayerView
        var currentIptvHttpHeaders: Map<String, String>
        val sleepStopLatched: Boolean
        val sleepTimerController: TvSleepTimerController
        fun restartProgressUpdates()
        val iptvChannelStartController: TvIptvChannelStartController
        val subtitleTrackReadiness: SubtitleTrackReadiness
    }
}
