/*
 * Builds and wires the ExoPlayer used for TV playback, reading every setting and shared object
 * through the `Host` the activity supplies. `setupPlayer` configures track selection, the audio
 * renderer chain, a layered HTTP data source, IPTV-specific extractors and error handling,
 * buffering and display matching. It then stores the track selector, speech tap, renderer factory,
 * HTTP client, player, subtitle listener and network callback back on the host. After that it
 * attaches listeners that route cues to a custom subtitle overlay, feed IPTV tune diagnostics and
 * commit startup candidates on the first rendered frame.
 */
package com.drasaza.app.tv

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.drasaza.app.audio.NativeAudioRenderersFactory
import com.drasaza.app.audio.NativeAudioRouting
import com.drasaza.app.profiles.NativePlayerPreferences
import com.drasaza.app.util.LanguageMapper
import com.drasaza.app.util.OffsetRenderersFactory
import com.drasaza.app.util.SubtitleFontManager
import com.drasaza.app.util.SubtitleSettings
import okhttp3.OkHttpClient

/**
 * Holds no playback state of its own; every value it reads or writes goes through `host`, so
 * `setupPlayer` must run after the host's preferences, controllers and payload are ready.
 */
class TvMediaPipelineController(
    internal val activity: AppCompatActivity,
    internal val host: Host,
) {
    /**
     * Contract the activity implements; the `var` members are written by `setupPlayer`, while the
     * `val` members are read both during setup and later from resolvers and callbacks.
     */
    interface Host {
        val playerView: PlayerView
        val subtitleOverlay: SubtitleView
        val playbackListener: Player.Listener
        val displayController: TvPlaybackDisplayController
        val nativeAudioRouting: NativeAudioRouting
        val playerPreferences: NativePlayerPreferences
        val networkPatience: String
        val networkBuffer: String
        val iptvDecoderMode: String
        val iptvStrictTsActive: Boolean
        val isIptvMode: Boolean
        val iptvChannels: List<IptvChannelEntry>
        val currentIptvIndex: Int
        val currentIptvHttpHeaders: Map<String, String>
        val activeVodHeaders: Pair<Set<String>, Map<String, String>>?
        val startupGateController: TvStartupGateController
        val subtitleController: TvSubtitleController
        val iptvTuneController: TvIptvTuneController
        val iptvTuneDiagnostics: IptvTuneDiagnostics
        val payload: PlaybackPayload?
        val iptvRecordingController: IptvRecordingController
        val iptvRecordingActionsController: TvIptvRecordingActionsController
        /**
         * Assigned by `setupPlayer` and then read with `!!` when the player is built, so it must
         * not be cleared during setup.
         */
        var trackSelector: DefaultTrackSelector?
        var player: ExoPlayer?
        var subtitleListener: Player.Listener?
        var speechTap: SpeechFeatureTap?
        var offsetRenderersFactory: OffsetRenderersFactory?
        var iptvNetworkCallback: ConnectivityManager.NetworkCallback?
        var protectedStreamClient: OkHttpClient?

        fun restartProgressUpdates()
    }

    // Feeds IPTV tune diagnostics and commits startup candidates once the first frame renders.
    private val iptvDiagAnalyticsListener = object : AnalyticsListener {
        // Reports each completed load's byte count to the tune diagnostics so they can track
        // throughput while a channel is starting.
        override fun onLoadCompleted(
            eventTime: AnalyticsListener.EventTime,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData
        ) {
            host.iptvTuneDiagnostics.onBytesLoaded(loadEventInfo.bytesLoaded)
        }

        // Runs once playback actually produces video, which is the point where a manual source
        // restore or startup candidate counts as working.
        override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
            host.startupGateController.mediaServerPlaybackLog("first_frame")
            host.iptvTuneDiagnostics.onFirstFrame()
            // Progress updates restart only after a manual restore; the flag is cleared first so a
            // later first frame does not restart them again.
            if (host.startupGateController.manualSourceRestoreInProgress) {
                host.startupGateController.manualSourceRestoreInProgress = false
                host.restartProgressUpdates()
            }
            // Stream confirmed playing — commit the candidates.
            host.startupGateController.commitManualSourceCandidate()
            // Commits happen only on this callback, so a source that fails before rendering a
            // frame is never committed.
            host.startupGateController.commitStartupCandidate()
        }
    }

    /**
     * Reorders, but never removes, the default decoder list for IPTV video according to
     * `iptvDecoderMode`.
     */
    private fun iptvMediaCodecSelector(): MediaCodecSelector {
        return MediaCodecSelector { mimeType, secureDecodersExplicit, tunnelingSupported ->
            val all = MediaCodecSelector.DEFAULT
                .getDecoderInfos(mimeType, secureDecodersExplicit, tunnelingSupported)
            // Outside IPTV, in "auto" mode, or for audio and text MIME types, the default order is
            // used unchanged.
            if (!host.isIptvMode || host.iptvDecoderMode == "auto" || !MimeTypes.isVideo(mimeType)) {
                all
            } else {
                // Only "software" prefers software-only decoders; any other non-auto value prefers
                // hardware ones (`softwareOnly == false`).
                val wantSoftware = host.iptvDecoderMode == "software"
                val preferred = all.filter { it.softwareOnly == wantSoftware }
                // Partitions the list and keeps all entries, so decoder fallback can still reach
                // the others: with [hardware A, software B] and "software" the result is [B, A].
                // If nothing matches, the list is returned as is.
                if (preferred.isEmpty()) all else preferred + all.filterNot { it.softwareOnly == wantSoftware }
            }
        }
    }

    /**
     * Must be called once per player instance; it creates a fresh track selector, HTTP client and
     * player and overwrites the previous host references without releasing them here.
     */
    @OptIn(UnstableApi::class)
    fun setupPlayer() {
        // Created first because both the parameter setup below and `ExoPlayer.Builder` use it.
        host.trackSelector = DefaultTrackSelector(activity)
        val defaultAudioLang =
            host.playerPreferences.getString("player_default_audio_language", null)
        val defaultSubLang =
            host.playerPreferences.getString("player_default_subtitle_language", null)
        // Renderer-capability changes may trigger reselection, Opus audio is preferred, and a text
        // track's default flag alone does not select it. In IPTV mode, video adaptation is limited
        // to seamless switches.
        host.trackSelector?.setParameters(
            host.trackSelector?.buildUponParameters()
                ?.setAllowInvalidateSelectionsOnRendererCapabilitiesChange(true)
                ?.setPreferredAudioMimeType("audio/opus")
                ?.setIgnoredTextSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                ?.also { if (host.isIptvMode) it.setAllowVideoNonSeamlessAdaptiveness(false) }
                ?.apply {
                    // A stored language is expanded into the variants `LanguageMapper` returns for
                    // ExoPlayer matching; if there are none, the raw stored code is used as the
                    // single preference.
                    if (defaultAudioLang != null) {
                        val langVariants =
                            LanguageMapper.getLanguageVariantsForExoPlayer(defaultAudioLang)
                        if (langVariants.isNotEmpty()) {
                            setPreferredAudioLanguages(*langVariants.toTypedArray())
                        } else {
                            setPreferredAudioLanguage(defaultAudioLang)
                        }
                    } else {
                        // Default to English audio
                        setPreferredAudioLanguages(
                            *LanguageMapper.getLanguageVariantsForExoPlayer("en")
                                .toTypedArray()
                        )
                    }
                    // "off" clears the preferred text language and disables the text track type
                    // entirely.
                    if (defaultSubLang == "off") {
                        setPreferredTextLanguage("")
                        setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    } else if (defaultSubLang != null) {
                        val langVariants =
                            LanguageMapper.getLanguageVariantsForExoPlayer(defaultSubLang)
                        if (langVariants.isNotEmpty()) {
                            setPreferredTextLanguages(*langVariants.toTypedArray())
                        } else {
                            setPreferredTextLanguage(defaultSubLang)
                        }
                    } else {
                        // Default to English subtitles
                        setPreferredTextLanguages(
                            *LanguageMapper.getLanguageVariantsForExoPlayer("en").toTypedArray()
                        )
                    }
                    // Runs after the language preferences, so any of these settings disables text
                    // selection even when a subtitle language was preferred above. This includes a
                    // stored "pt-BR" compared case-insensitively, so "PT-BR" also matches.
                    val hasDefaultSubPref =
                        host.playerPreferences.getBoolean("subtitle_only_foreign_audio", false) ||
                            host.playerPreferences.getBoolean("subtitle_forced_only", false) ||
                            defaultSubLang?.equals("pt-BR", ignoreCase = true) == true
                    if (hasDefaultSubPref) {
                        setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    }
                }
                ?.build()!!
        )

        // Create speech tap BEFORE renderers factory
        val speechTap = SpeechFeatureTap(
            { action -> activity.runOnUiThread { action() } },
            { host.player?.currentPosition ?: 0L },
        )
        // Stored before the renderer factory is built because its `processor` is passed in as an
        // extra audio processor. Its position lambda reads `host.player` lazily, which is only
        // assigned further down.
        host.speechTap = speechTap

        // Configure native audio routing for night mode normalization and EQ
        host.nativeAudioRouting.update(
            nightModeEnabled = host.displayController.nightModeIndex > 0,
            systemEqEnabled = host.displayController.systemAudioEffectsEnabled,
            playbackSpeed = host.displayController.playbackSpeeds[host.displayController.playbackSpeedIndex]
        )

        // Audio goes through native routing plus the speech tap. Extension renderers are
        // preferred, decoder fallback lets a failing codec give way to the next one, and video
        // codec order comes from `iptvMediaCodecSelector`.
        val renderersFactory = NativeAudioRenderersFactory(
            context = activity,
            nativeAudioRouting = host.nativeAudioRouting,
            extraAudioProcessors = arrayOf(speechTap.processor),
        )
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            .setEnableDecoderFallback(true)
            .setMediaCodecSelector(iptvMediaCodecSelector())

        // Wrap the real factory so renderer offsets can be tuned.
        val offsetRenderersFactory = OffsetRenderersFactory(renderersFactory)
        // The player is built on this wrapper rather than on `renderersFactory`, and the host
        // keeps it so offsets can be changed later.
        host.offsetRenderersFactory = offsetRenderersFactory

        // IPTV always gets 15 000 ms. VOD uses `networkPatience`: "patient" 60 000, "extended" 30
        // 000, anything else 15 000.
        val stbTimeoutMs = if (!host.isIptvMode) when (host.networkPatience) {
            "patient" -> 60_000
            "extended" -> 30_000
            else -> 15_000
        } else 15_000
        // Base HTTP factory with the chosen timeouts, cross-protocol redirects and a fixed
        // desktop-browser User-Agent on every request.
        val httpDataSourceFactory =
            DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(stbTimeoutMs)
                .setReadTimeoutMs(stbTimeoutMs)
                .setDefaultRequestProperties(
                    mapOf("User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                )

        // Protected streams go through a dedicated client; VOD routes between the two factories.
        host.protectedStreamClient = ProtectedStreamHttp.client(stbTimeoutMs)
        // The protected client is built with the same timeout and kept on the host as well as
        // wrapped here.
        val protectedHttpDataSourceFactory: DataSource.Factory =
            ProtectedStreamHttp.dataSourceFactory(host.protectedStreamClient!!)
        val routedHttpDataSourceFactory: DataSource.Factory =
            VodHttpDataSource.Factory(httpDataSourceFactory, protectedHttpDataSourceFactory)
        // IPTV bypasses `VodHttpDataSource` routing and uses the base factory directly.
        val upstreamHttpDataSourceFactory =
            if (host.isIptvMode) httpDataSourceFactory else routedHttpDataSourceFactory
        // Wraps the HTTP factory so non-HTTP URIs such as local files and content URIs are handled
        // too.
        val defaultDataSourceFactory =
            DefaultDataSource.Factory(activity, upstreamHttpDataSourceFactory)

        // Sources whose origin is in the active VOD set get the active header set;
        // everything else leaves the DataSpec untouched. The active state is read
        // per request.
        val dynamicResolver = ResolvingDataSource.Resolver { dataSpec ->
            val (origins, headers) = host.activeVodHeaders ?: return@Resolver dataSpec
            // `activeVodHeaders` is read per request, so a null value, or an origin not in the
            // set, leaves the request unchanged.
            if (originKey(dataSpec.uri) in origins) dataSpec.withAdditionalHeaders(headers) else dataSpec
        }
        val resolvingDataSourceFactory: DataSource.Factory =
            ResolvingDataSource.Factory(defaultDataSourceFactory, dynamicResolver)
        // IPTV only: inject the current provider's headers per request.
        val finalDataSourceFactory: DataSource.Factory = if (host.isIptvMode) {
            // The IPTV resolver wraps the VOD resolver, so provider headers are added first. If
            // both apply, the VOD headers added afterwards replace any with the same name.
            val iptvResolver = ResolvingDataSource.Resolver { dataSpec ->
                val iptvHeaders = host.currentIptvHttpHeaders
                // Headers are read from the host on each request, so changing channel or provider
                // takes effect without rebuilding the player.
                if (iptvHeaders.isEmpty()) dataSpec else dataSpec.withAdditionalHeaders(iptvHeaders)
            }
            ResolvingDataSource.Factory(resolvingDataSourceFactory, iptvResolver)
        } else resolvingDataSourceFactory
        // Only IPTV has a recording layer; it wraps the header-injecting chain, so it sits outside
        // every resolver.
        val recordingDataSourceFactory: DataSource.Factory = if (host.isIptvMode) {
            // The abort handler refreshes the record button and tells the user; it is registered
            // on every IPTV setup.
            host.iptvRecordingController.setOnAborted {
                host.iptvRecordingActionsController.updateRecordButtonState()
                Toast.makeText(activity, "Recording stopped — couldn't keep writing to storage", Toast.LENGTH_LONG).show()
            }
            // VOD skips this layer, and its media source factory uses `finalDataSourceFactory`
            // directly.
            RecordingDataSource.Factory(finalDataSourceFactory, host.iptvRecordingController)
        } else finalDataSourceFactory
        val mediaSourceFactory = if (host.isIptvMode) {
            // Live TS: the strict preset uses Media3's default TS flags; the
            // aggressive preset also allows non-IDR keyframes and detects
            // access units.
            val strictTsExtractorsFactory = DefaultExtractorsFactory()
            // The two factories are built once and reused; only the choice between them changes.
            val aggressiveTsExtractorsFactory = DefaultExtractorsFactory()
                .setTsExtractorFlags(
                    DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                    DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
                )
            // The preset is chosen each time extractors are created, so a change
            // takes effect for the next extractor.
            val extractorsFactory = object : ExtractorsFactory {
                // Both overloads must select the same way, or extractors created with and without
                // response headers would differ.
                override fun createExtractors() =
                    (if (host.iptvStrictTsActive) strictTsExtractorsFactory else aggressiveTsExtractorsFactory)
                        .createExtractors()
                override fun createExtractors(
                    uri: Uri,
                    responseHeaders: Map<String, List<String>>
                ) = (if (host.iptvStrictTsActive) strictTsExtractorsFactory else aggressiveTsExtractorsFactory)
                    .createExtractors(uri, responseHeaders)
            }
            // Load-error handling gets a live flag for the current channel; an out-of-range
            // `currentIptvIndex` gives false through `getOrNull`.
            DefaultMediaSourceFactory(activity, extractorsFactory)
                .setDataSourceFactory(recordingDataSourceFactory)
                .setLoadErrorHandlingPolicy(IptvLiveLoadErrorPolicy {
                    host.iptvChannels.getOrNull(host.currentIptvIndex)?.isLive == true
                })
        } else DefaultMediaSourceFactory(activity)
            .setDataSourceFactory(finalDataSourceFactory)

        // Uses the offset wrapper and the track selector configured above; the `!!` relies on the
        // assignment at the start of this method.
        val builder = ExoPlayer.Builder(activity, offsetRenderersFactory)
            .setTrackSelector(host.trackSelector!!)
            .setMediaSourceFactory(mediaSourceFactory)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)  // Hold Wi-Fi/network lock during streaming.

        // Both matching modes ask for frame-rate changes only when seamless; resolution matching
        // is not set here. SYSTEM leaves the builder default untouched.
        when (host.displayController.displayMatchMode) {
            TvContentDisplayMatchMode.OFF ->
                builder.setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
            TvContentDisplayMatchMode.FRAME_RATE ->
                builder.setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS)
            TvContentDisplayMatchMode.FRAME_RATE_AND_RESOLUTION ->
                builder.setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS)
            TvContentDisplayMatchMode.SYSTEM -> Unit
        }

        // External DASH (separate video and audio URLs): a time-prioritized
        // buffer of up to 50 s.
        val isExternalDash = host.payload?.items?.any {
            !it.hdVideoUrl.isNullOrEmpty() && !it.audioUrl.isNullOrEmpty()
        } == true
        // Any payload item with both a non-empty `hdVideoUrl` and `audioUrl` triggers this buffer,
        // and it takes precedence over the VOD RAM buffer below, including for IPTV.
        if (isExternalDash) {
            builder.setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        15_000,    // minBufferMs
                        50_000,    // maxBufferMs (50 s of prefetch)
                        1_000,     // bufferForPlaybackMs (1 s to start)
                        2_000      // bufferForPlaybackAfterRebufferMs
                    )
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build()
            )
        } else if (!host.isIptvMode && host.networkBuffer != "standard") {
            // Use spare device RAM for a larger forward buffer (VOD only),
            // capped at a quarter of the large memory class.
            val huge = host.networkBuffer == "huge"
            // The target is the preset size capped at a quarter of `largeMemoryClass`. For
            // example, 512 MB gives a 128 MB cap, so "huge" gets 128 MB and other values get 96
            // MB.
            val memClassMb = (activity.getSystemService(Context.ACTIVITY_SERVICE)
                as ActivityManager).largeMemoryClass
            val targetBytes = minOf(
                (if (huge) 192L else 96L) * 1024 * 1024,
                memClassMb.toLong() * 1024 * 1024 / 4
            )
            // Below 48 MB the default load control is kept. For example, a 128 MB memory class
            // caps the target at 32 MB, so no custom buffer is set.
            if (targetBytes >= 48L * 1024 * 1024) {
                builder.setLoadControl(
                    DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                            if (huge) 300_000 else 120_000,
                            if (huge) 300_000 else 120_000,
                            1_000,
                            2_000
                        )
                        .setTargetBufferBytes(targetBytes.toInt())
                        .build()
                )
            }
        }

        // Built only after the load control and frame-rate strategy, since the builder applies
        // them at this point.
        host.player = builder.build()
        host.player?.setPlaybackSpeed(
            host.displayController.playbackSpeeds[host.displayController.playbackSpeedIndex]
        )
        // Playback, decoder and IPTV diagnostic listeners are added in this order;
        // `iptvDiagAnalyticsListener` is added in every mode, not only IPTV.
        host.player?.addListener(host.playbackListener)
        host.player?.addAnalyticsListener(host.displayController.decoderAnalyticsListener)
        host.player?.addAnalyticsListener(iptvDiagAnalyticsListener)
        // Binding the view here is what starts video surface output and the controller for this
        // player.
        host.playerView.player = host.player

        // Hide the embedded subtitle view — cues are drawn by our own overlay.
        host.playerView.subtitleView?.visibility = View.GONE

        // Attach a listener that feeds cues to our custom overlay.
        // Skipped during an external subtitle session.
        host.subtitleListener = object : Player.Listener {
            // While an external subtitle session is active, embedded cues are dropped so they
            // cannot overwrite the overlay's external cues.
            override fun onCues(cueGroup: CueGroup) {
                if (host.subtitleController.externalSubtitleActive) {
                    return
                }
                host.subtitleOverlay.setCues(cueGroup.cues)
            }
        }
        host.player?.addListener(host.subtitleListener!!)
        // The overlay ignores cue styles and font sizes from the stream so the app's subtitle
        // settings control appearance.
        host.subtitleOverlay.setApplyEmbeddedStyles(false)
        host.subtitleOverlay.setApplyEmbeddedFontSizes(false)
        SubtitleSettings.synchronizeProjectedAppearance(activity)
        SubtitleFontManager.synchronizeProjectedFont(activity)
        // Every new player starts with no subtitle timing offset.
        SubtitleSettings.resetSyncOffset()
        // The identity is looked up on demand through the subtitle controller, so it follows track
        // changes.
        SubtitleSettings.setActiveSubtitleIdentityProvider(activity) {
            host.subtitleController.currentSubtitleIdentity()
        }
        // Runs after the overlay flags and shared settings are synced, so the controller applies
        // its settings on top of them.
        host.subtitleController.applySubtitleSettings()

        host.playerView.setControllerAutoShow(false)

        host.displayController.applyResizeMode()
        host.playerView.requestFocus()

        // IPTV-only network handling.
        if (host.isIptvMode) {
            // Keeps the last frame on screen when the player is reset, so retunes and recoveries
            // do not flash black.
            host.playerView.setKeepContentOnPlayerReset(true)

            // Live network-state callback: tracks connectivity drops and returns
            // for live recovery.
            val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Callbacks arrive on a connectivity thread, so the offline state is always set on the
            // UI thread.
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    activity.runOnUiThread { host.iptvTuneController.iptvLiveRecovery.setOffline(false) }
                }

                override fun onLost(network: Network) {
                    activity.runOnUiThread { host.iptvTuneController.iptvLiveRecovery.setOffline(true) }
                }
            }
            // The callback is stored on the host only after registration succeeds. The current
            // state is then seeded, since no callback fires until connectivity changes.
            try {
                cm.registerDefaultNetworkCallback(callback)
                host.iptvNetworkCallback = callback
                // Seed the offline state from the current connectivity; the
                // callback only fires on transitions.
                host.iptvTuneController.iptvLiveRecovery.setOffline(cm.activeNetwork == null)
            } catch (e: Exception) {
                // Registration failure is logged and setup continues without live connectivity
                // tracking.
                Log.w("AndroidTvPlayer", "network callback: $e")
            }
        }
    }
}
