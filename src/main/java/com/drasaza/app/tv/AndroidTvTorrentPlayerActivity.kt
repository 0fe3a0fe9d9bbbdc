/*
 * Runs TV playback. It parses the JSON payload from the launching intent into a PlaybackPayload, a
 * source list and, when channels are present, live-TV state. It then binds views, sets up lazily
 * built controllers and starts one of three modes: IPTV, Stremio TV or ordinary playlist playback.
 * Each controller gets this activity as its Host, and most Host members here only forward to state
 * or methods that a controller owns, so the activity holds little state of its own. Remote keys go
 * through handleKey: the seekbar is served first, then the open overlays, then the controls. A
 * one-second progressTick, started by restartProgressUpdates, drives skip segments, Up Next, live
 * twin trials and periodic progress reports until onDestroy stops the handlers, the scope and the
 * player.
 */
package com.drasaza.app.tv

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import androidx.recyclerview.widget.RecyclerView
import com.drasaza.app.MainActivity
import com.drasaza.app.R
import com.drasaza.app.audio.NativeAudioRouting
import com.drasaza.app.diagnostics.DiagnosticFileLog
import com.drasaza.app.profiles.NativePlayerPreferences
import com.drasaza.app.recording.RecordingRegistry
import com.drasaza.app.subtitle.StremioAddon
import com.drasaza.app.subtitle.StremioSubtitle
import com.drasaza.app.subtitle.StremioSubtitleService
import com.drasaza.app.util.OffsetRenderersFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The TV player screen. It owns the player state, the views and the controllers, and joins them:
 * every controller reaches the rest of the player through the Host that this class implements.
 * It is started with [EXTRA_PAYLOAD], the playback payload as JSON.
 */
class AndroidTvTorrentPlayerActivity : AppCompatActivity(),
    TvAutoSyncController.Host, TvControlsDockController.Host, TvControlsOverlayController.Host,
    TvEpisodeMetadataReceiver.Host, TvIptvChannelStartController.Host, TvIptvGuideChromeController.Host,
    TvIptvGuideController.Host, TvIptvRecordingActionsController.Host, TvIptvStartOverController.Host,
    TvIptvTuneController.Host, TvIptvZapBannerController.Host, TvMediaPipelineController.Host,
    TvPikPakRetryController.Host, TvPlaybackStartController.Host, TvPlaylistOverlayController.Host,
    TvProgressReporter.Host, TvSkipSegmentController.Host, TvSleepTimerController.Host,
    TvSourceFetchController.Host, TvSourceSwitchController.Host, TvStartupGateController.Host,
    TvStatusPillController.Host, TvStremioTvGuideController.Host, TvSubtitleController.Host,
    TvSubtitleSourcesController.Host, TvUpNextController.Host, TvSourceBrowserController.Host,
    TvPlaybackDisplayController.Host {

    /**
     * One whole-show shuffle pick on its way to playback. [navigation] is the media preparation
     * generation it owns; [onUnavailable] tries another pick when this one can't be played.
     */
    class ShufflePlaybackAttempt(
        var navigation: Int,
        val generation: Int,
        val autoAdvance: Boolean,
        val onUnavailable: () -> Unit,
    ) {
        var finished = false
        var mediaStarted = false
        /** Puts back the playlist state that preparing this pick replaced. */
        var restorePreparation: (() -> Unit)? = null
    }

    /** An addon that provides sources; [sourceKey] groups its sources in the source browser, under [name]. */
    data class TvSourceAddon(val id: String, val sourceKey: String, val name: String)

    // ---- Payload and mode ----
    override lateinit var payload: PlaybackPayload
    /**
     * Stays an empty object until readPayload replaces it, so the getters below that read it give
     * false or null when used before onCreate has read the intent.
     */
    private var payloadJson = JSONObject()
    /**
     * Set by readPayload only when the payload carries an "iptvChannels" array; onCreate checks it
     * before isStremioTvMode, so IPTV wins when both are set.
     */
    override var isIptvMode = false
    override var isStremioTvMode = false
    /**
     * Clamped by readPayload into the playlist's range; it stays 0 when the playlist is empty.
     */
    override var currentIndex = 0
    override val stremioSources = mutableListOf<StremioSource>()
    /**
     * Clamped into the source list's range by readPayload, in the same way as currentIndex.
     */
    override var currentStremioSourceIndex = 0
    override val sourceAddons = mutableListOf<TvSourceAddon>()
    override var iptvChannels: List<IptvChannelEntry> = emptyList()
    override var iptvSources: List<IptvSourceEntry> = emptyList()
    override var currentIptvIndex = 0
    override var iptvSourceId: String? = null
    /**
     * Read from preferences on every access rather than cached, and "auto" when no value is
     * stored.
     */
    override val iptvDecoderMode get() = playerPreferences.getString("player_iptv_decoder_mode", null) ?: "auto"
    override var iptvStrictTsActive = false
    override var customShuffleEpisodes: List<ShuffleEpisode>? = null
    /**
     * These payload flags are read from payloadJson on every access; a missing key reads as false.
     */
    override val hasPlaylistResolver get() = payloadJson.optBoolean("hasPlaylistResolver")
    override val hasAdjacentEpisodeResolver get() = payloadJson.optBoolean("hasAdjacentEpisodeResolver")
    override val movieMoreSources get() = payloadJson.optBoolean("movieMoreSources")
    override val seriesSourceTabs get() = payloadJson.optBoolean("seriesSourceTabs")
    override val ottShowName: String? get() = controlsOverlayController.identity.ottShowName
    override val playlistMode get() = playlistController.playlistMode

    // ---- Playback state ----
    override var player: ExoPlayer? = null
    override var trackSelector: DefaultTrackSelector? = null
    override var protectedStreamClient: OkHttpClient? = null
    override var activeVodHeaders: Pair<Set<String>, Map<String, String>>? = null
    override var currentIptvHttpHeaders: Map<String, String> = emptyMap()
    override var offsetRenderersFactory: OffsetRenderersFactory? = null
    override var speechTap: SpeechFeatureTap? = null
    override var subtitleListener: Player.Listener? = null
    override var iptvNetworkCallback: ConnectivityManager.NetworkCallback? = null
    override var hasEverBeenReady = false
    override var maxStableDurationMs = 0L
    override var lastRealPositionMs = 0L
    override var percentSeekApplied = false
    override var pendingSeekMs = 0L
    override var pendingItemTraktPercent = 0.0
    override var isAutoAdvancing = false
    override var sleepStopLatched = false
    override var continuousShuffleEnabled = false
    override var stremioResolutionToken = 0
    override var moreSourcesLoadingMode: String? = null
    override var movieSourcesFetched = false
    override var seriesEpisodesFetched = false
    override var seriesPacksFetched = false
    override val addonFetchState = mutableMapOf<String, String>()
    override val addonPackProbing = mutableSetOf<String>()
    /**
     * Wall-clock time at which armResumeHold set a hold; releaseResumeHold puts it back to 0.
     */
    override var resumeHoldArmedAtMs = 0L
    /**
     * The position that progress reports are held at; null when no hold is armed.
     */
    private var heldResumeTargetMs: Long? = null
    override var iptvStartOverActive = false
    override var iptvStartOverTimelineVisible = false
    override var iptvStartOverLoading = false
    override var ottSkinInstalled = false
    /**
     * Reads isFinishing on each access, so a progress report made from onStop while the activity
     * is finishing sees true.
     */
    override val finalProgressSnapshot get() = isFinishing
    /**
     * The current time masked to its low 31 bits, so the Int is never negative (0 to 2147483647);
     * it is fixed for this activity instance and sent with every validated source commit.
     */
    override val sourcePersistenceSessionId = (System.currentTimeMillis() and 0x7fffffff).toInt()
    override val recoveryStartedAtMs = System.currentTimeMillis()
    /**
     * The recovery generation is the media preparation generation that playbackStartController
     * keeps.
     */
    override val recoveryDataGeneration get() = mediaPreparationGeneration
    override val recoveryImdbId get() = payload.imdbId
    /**
     * A missing or empty profileId becomes null.
     */
    override val recoveryProfileId: String? get() = payloadJson.optString("profileId").ifEmpty { null }
    override val recoverySeriesTitle get() = payload.title
    /**
     * Null when currentIndex is past the end, as it is with an empty playlist.
     */
    override val recoveryTitle get() = payload.items.getOrNull(currentIndex)?.title
    override val nativeAudioRouting = NativeAudioRouting()
    /**
     * Built once on first use, so the removeListener call in onDestroy is passed the same object
     * as any earlier use.
     */
    override val playbackListener: Player.Listener by lazy { AndroidTvTorrentPlayerActivityPlaybackListenerClosure(this) }
    override val iptvHlsForcedUrls: Set<String> get() = iptvTuneController.iptvHlsForcedUrls
    /**
     * The stream URL is stored on the tune controller; this property only reads it there and
     * writes it there.
     */
    override var currentIptvStreamUrl: String?
        get() = iptvTuneController.currentIptvStreamUrl
        set(value) { iptvTuneController.currentIptvStreamUrl = value }
    override val iptvTwinPreferredUrls: Map<String, String> get() = iptvTuneController.trial.iptvTwinPreferredUrls
    override val legacyStoragePermissionRequestCode = 4101
    override val playbackSpeeds: Array<Float> get() = displayController.playbackSpeeds
    override val playbackSpeedIndex: Int get() = displayController.playbackSpeedIndex
    override val resizeModeIndex: Int get() = displayController.resizeModeIndex
    override val resizeModeLabels: Array<String> get() = displayController.resizeModeLabels
    /**
     * These preference reads happen on each access, each with its own default when nothing is
     * stored.
     */
    override val networkPatience get() = playerPreferences.getString("player_network_patience", null) ?: "standard"
    override val networkBuffer get() = playerPreferences.getString("player_network_buffer", null) ?: "standard"
    override val skipSegmentsEnabled get() = playerPreferences.getBoolean("player_skip_segments_enabled", true)
    override val skipSegmentProviderId get() = playerPreferences.getString("player_skip_segment_provider", null) ?: "introdb"

    // ---- Handlers, scopes, preferences, skins ----
    override val progressHandler = Handler(Looper.getMainLooper())
    override val externalSubtitleHandler = Handler(Looper.getMainLooper())
    override val iptvBrowseHandler = Handler(Looper.getMainLooper())
    /**
     * Used only for the debounced buffering indicator; hideBufferingIndicator and onDestroy clear
     * it.
     */
    private val bufferingHandler = Handler(Looper.getMainLooper())
    /**
     * The SupervisorJob lets one failing subtitle coroutine end without cancelling the others;
     * every coroutine started in this scope runs on the main thread until onDestroy cancels the
     * scope.
     */
    override val subtitleScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    override val playerPreferences by lazy { NativePlayerPreferences(this) }
    /**
     * Lazy, so the skin is read once per activity and a later preference change applies only to a
     * new activity; matching is case-insensitive, with OTT when unset or unknown.
     */
    override val controlsSkin by lazy { preferenceEnum("player_controls_skin", TvControlsSkin.OTT) }
    override val dockSkinSpec by lazy { DockSkinSpec.forSkin(controlsSkin) }
    override val guideStyle by lazy { preferenceEnum("player_guide_style", GuideStyle.CLASSIC) }
    /**
     * Derived from guideStyle on first use and then kept.
     */
    override val guideTokens by lazy { GuideTokens.forStyle(guideStyle) }
    /**
     * Null when the payload has no "subtitleAddons" array. Each object becomes an addon that
     * claims "subtitles" and no content types, enabled unless it says "enabled": false. Because
     * lazy caches its first result, this must not be read before readPayload has run, or it would
     * stay null for the life of the activity.
     */
    override val stremioSubtitleService: StremioSubtitleService? by lazy {
        val addons = payloadJson.optJSONArray("subtitleAddons") ?: return@lazy null
        StremioSubtitleService((0 until addons.length()).mapNotNull { addons.optJSONObject(it) }.map { addon ->
            StremioAddon(
                addon.optString("id"), addon.optString("name"), addon.optString("transportUrl"), addon.optString("version"),
                listOf("subtitles"), emptyList<String>(), addon.optBoolean("enabled", true),
            )
        })
    }

    // ---- Controllers ----
    override val displayController by lazy { TvPlaybackDisplayController(this, this) }
    /**
     * Controllers come into being on first access rather than in declaration order, and each
     * receives this activity twice: as its Context and as its Host.
     */
    private val mediaPipelineController by lazy { TvMediaPipelineController(this, this) }
    override val playbackStartController by lazy { TvPlaybackStartController(this, this) }
    override val startupGateController by lazy { TvStartupGateController(this, this) }
    override val sourceSwitchController by lazy { TvSourceSwitchController(this, this) }
    override val sourceFetchController by lazy { TvSourceFetchController(this, this) }
    override val pikPakRetryController by lazy { TvPikPakRetryController(this, this) }
    val progressReporter by lazy { TvProgressReporter(this, this) }
    private val metadataReceiver by lazy { TvEpisodeMetadataReceiver(this, this) }
    override val controlsOverlayController by lazy { TvControlsOverlayController(this, this) }
    override val controlsDockController by lazy { TvControlsDockController(this, this) }
    override val playlistController by lazy { TvPlaylistOverlayController(this, this) }
    override val skipSegmentController by lazy { TvSkipSegmentController(this, this) }
    override val upNextController by lazy { TvUpNextController(this, this) }
    override val sleepTimerController by lazy { TvSleepTimerController(this, this) }
    override val statusPillController by lazy { TvStatusPillController(this, this) }
    override val subtitleController by lazy { TvSubtitleController(this, this) }
    override val subtitleSourcesController by lazy { TvSubtitleSourcesController(this, this) }
    private val autoSyncController by lazy { TvAutoSyncController(this, this) }
    override val stremioTvGuideController by lazy { TvStremioTvGuideController(this, this) }
    override val iptvGuideController by lazy { TvIptvGuideController(this, this) }
    override val iptvGuideChromeController by lazy { TvIptvGuideChromeController(this, this) }
    override val iptvChannelStartController by lazy { TvIptvChannelStartController(this, this) }
    override val iptvTuneController by lazy { TvIptvTuneController(this, this) }
    override val iptvStartOverController by lazy { TvIptvStartOverController(this, this) }
    override val iptvRecordingActionsController by lazy { TvIptvRecordingActionsController(this, this) }
    override val iptvZapBannerController by lazy { TvIptvZapBannerController(this, this) }
    /**
     * Unlike the controllers above, this one is given only the activity.
     */
    override val iptvRecordingController by lazy { IptvRecordingController(this) }
    /**
     * Built eagerly with the activity, not on first use.
     */
    override val iptvTuneDiagnostics = IptvTuneDiagnostics()
    override val iptvLiveRecovery get() = iptvTuneController.iptvLiveRecovery
    override val subtitleTrackReadiness = SubtitleTrackReadiness()
    /**
     * Stays null until onCreate builds it, so callers must allow for null.
     */
    override var sourceBrowser: TvSourceBrowserController? = null
    override var unifiedMenu: UnifiedMenuController? = null
    /**
     * Looks up its container on first use, so it must not be touched before setContentView.
     */
    override val seekFeedbackManager by lazy { SeekFeedbackManager(findViewById(R.id.seek_feedback_container)) }
    /**
     * Forcing this also resolves subtitleOverlay.
     */
    override val subtitleControlsLift by lazy { SubtitleControlsLiftController(subtitleOverlay) }
    override var subtitlePanel: SubtitlePanelController? = null
    override var syncOverlay: SubtitleSyncOverlayController? = null
    override var linePickerOverlay: SubtitleLinePickerController? = null

    // ---- Views ----
    private var viewsBound = false
    /**
     * Each lazy view is found on first access and then cached, so it must not be read before
     * setContentView in onCreate; the Ready getters further down report whether that point has
     * passed.
     */
    override val playerView: PlayerView by lazy { findViewById(R.id.android_tv_player_view) }
    override val subtitleOverlay: SubtitleView by lazy { findViewById(R.id.android_tv_subtitles_custom) }
    override val titleView: TextView by lazy { findViewById(R.id.android_tv_player_title) }
    override val titleContainer: View by lazy { findViewById(R.id.android_tv_title_container) }
    override val titleOttContainer: View by lazy { findViewById(R.id.android_tv_title_ott) }
    override val ottEpisodeBadge: TextView by lazy { findViewById(R.id.android_tv_ott_episode_badge) }
    override val ottEpisodeTitle: TextView by lazy { findViewById(R.id.android_tv_ott_episode_title) }
    override val ottRating: TextView by lazy { findViewById(R.id.android_tv_ott_rating) }
    override val ottRatingContainer: View by lazy { findViewById(R.id.android_tv_ott_rating_container) }
    override val channelBadge: TextView by lazy { findViewById(R.id.android_tv_channel_badge) }
    override val nextOverlay: View by lazy { findViewById(R.id.android_tv_next_overlay) }
    override val nextBackdrop: ImageView by lazy { findViewById(R.id.android_tv_next_backdrop) }
    override val nextText: TextView by lazy { findViewById(R.id.android_tv_next_text) }
    override val nextSubtext: TextView by lazy { findViewById(R.id.android_tv_next_subtext) }
    override val seekbarOverlay: View by lazy { findViewById(R.id.seekbar_overlay) }
    override val seekbarProgress: View by lazy { findViewById(R.id.seekbar_progress) }
    override val seekbarHandle: View by lazy { findViewById(R.id.seekbar_handle) }
    override val seekbarCurrentTime: TextView by lazy { findViewById(R.id.seekbar_current_time) }
    override val seekbarTotalTime: TextView by lazy { findViewById(R.id.seekbar_total_time) }
    override val seekbarSpeedIndicator: TextView by lazy { findViewById(R.id.seekbar_speed_indicator) }
    override val startupGateView: View by lazy { findViewById(R.id.android_tv_startup_gate) }
    override val startupGateStatus: TextView by lazy { findViewById(R.id.android_tv_startup_gate_status) }
    override val pikPakReactivationIndicator: View by lazy { findViewById(R.id.android_tv_pikpak_reactivation_indicator) }
    override val pikPakReactivationText: TextView by lazy { findViewById(R.id.android_tv_pikpak_reactivation_text) }
    override val playlistOverlay: View by lazy { findViewById(R.id.android_tv_playlist_overlay) }
    /**
     * Found again on every access rather than cached, so a view put under this id later is the one
     * returned.
     */
    override val playlistView: RecyclerView get() = findViewById(R.id.android_tv_playlist)
    override val seasonTabsContainer: LinearLayout get() = findViewById(R.id.season_tabs_container)
    override val skipSegmentButton: AppCompatButton by lazy { findViewById(R.id.android_tv_skip_segment_button) }
    override val stremioSourceBadge: View by lazy { findViewById(R.id.stremio_source_badge) }
    /**
     * Nullable: findViewById gives null when the layout has no view with this id.
     */
    override val stremioSourceBadgeText: TextView? by lazy { findViewById(R.id.stremio_source_badge_text) }
    private val bufferingIndicator: View by lazy { findViewById(R.id.android_tv_buffering_indicator) }
    /**
     * Each of these readiness flags mirrors viewsBound, which turns true just after
     * setContentView.
     */
    override val playerViewReady get() = viewsBound
    override val subtitleOverlayReady get() = viewsBound
    override val nextBackdropReady get() = viewsBound
    override val startupGateViewReady get() = viewsBound
    override val startupGateStatusReady get() = viewsBound
    override val pikPakReactivationIndicatorReady get() = viewsBound
    override val seekFeedbackManagerBound get() = viewsBound
    override val skipSegmentButtonBound get() = viewsBound

    // Views the dock binds when it installs its layout.
    // The dock binds views that the overlay controller and its identity presenter draw.
    override var controlsOverlay by controlsOverlayController::controlsOverlay
    override var pauseButton by controlsOverlayController::pauseButton
    // The progress views and scrub state belong to the seek controller, which draws them.
    override var cinemaProgressContainer by controlsOverlayController.seek::cinemaProgressContainer
    override var cinemaProgressBackground by controlsOverlayController.seek::cinemaProgressBackground
    override var cinemaProgressBuffered by controlsOverlayController.seek::cinemaProgressBuffered
    override var cinemaProgressThumb by controlsOverlayController.seek::cinemaProgressThumb
    override var cinemaSpeedIndicator by controlsOverlayController.seek::cinemaSpeedIndicator
    override var cinemaSeekMode by controlsOverlayController.seek::cinemaSeekMode
    override var cinemaSeekWasPlaying by controlsOverlayController.seek::cinemaSeekWasPlaying
    override var drasazaTimeDisplay by controlsOverlayController.seek::drasazaTimeDisplay
    override var drasazaTimeCurrent by controlsOverlayController.seek::drasazaTimeCurrent
    override var drasazaTimeTotal by controlsOverlayController.seek::drasazaTimeTotal
    override var drasazaProgressLine by controlsOverlayController.seek::drasazaProgressLine
    override var ottScrubPreviewChip by controlsOverlayController.seek::ottScrubPreviewChip
    override var ottScrubPreviewText by controlsOverlayController.seek::ottScrubPreviewText
    override var ottIdentityTitle by controlsOverlayController.identity::ottIdentityTitle
    override var ottIdentitySubtitle by controlsOverlayController.identity::ottIdentitySubtitle
    override var ottIdentityOverline by controlsOverlayController.identity::ottIdentityOverline
    override var ottIdentityBadge by controlsOverlayController.identity::ottIdentityBadge
    override var ottIdentityDivider by controlsOverlayController.identity::ottIdentityDivider
    override var ottRatingChip by controlsOverlayController.identity::ottRatingChip
    override var ottMetaLine by controlsOverlayController.identity::ottMetaLine
    /**
     * Plain getters, not delegates: each access reads the controller's current value, and these
     * cannot be set from here.
     */
    override val ottQualityChips get() = controlsOverlayController.identity.ottQualityChips
    override val iptvPrevButton get() = controlsDockController.iptvPrevButton
    override val iptvNextButton get() = controlsDockController.iptvNextButton
    override val iptvRecordButton get() = controlsDockController.iptvRecordButton
    override val iptvStartOverButton get() = controlsDockController.iptvStartOverButton
    override val iptvStartOverSeekButton get() = controlsDockController.iptvStartOverSeekButton
    override val ottSourcesButton get() = controlsDockController.ottSourcesButton

    // ---- Derived state the controllers read ----
    override val controlsMenuVisible get() = controlsOverlayController.controlsMenuVisible
    override val playlistVisible get() = playlistController.playlistVisible
    override val playlistAdapter get() = playlistController.playlistAdapter
    override val seekbarVisible get() = controlsOverlayController.seek.seekbarVisible
    override val upNextVisible get() = upNextController.upNextVisible
    override val isCleanPlaybackState get() = controlsOverlayController.isCleanPlaybackState()
    /**
     * Read-write forwarders: the value lives in the named controller and a set here writes it
     * there, so controllers that only see the Host share one copy of the value.
     */
    override var mediaPreparationGeneration
        get() = playbackStartController.mediaPreparationGeneration
        set(value) { playbackStartController.mediaPreparationGeneration = value }
    override var pikPakRetryId
        get() = pikPakRetryController.pikPakRetryId
        set(value) { pikPakRetryController.pikPakRetryId = value }
    override var pikPakRetryCount
        get() = pikPakRetryController.pikPakRetryCount
        set(value) { pikPakRetryController.pikPakRetryCount = value }
    override var isPikPakRetrying
        get() = pikPakRetryController.isPikPakRetrying
        set(value) { pikPakRetryController.isPikPakRetrying = value }
    /**
     * The startup failover cursor and the manual switch state below are owned by
     * startupGateController.
     */
    override var startupFailoverCursor
        get() = startupGateController.startupFailoverCursor
        set(value) { startupGateController.startupFailoverCursor = value }
    override val startupFailoverDispatching get() = startupGateController.startupFailoverDispatching
    override val startupSourcesExhausted get() = startupGateController.startupSourcesExhausted
    override val startupRecoveryCandidateIndices get() = startupGateController.startupRecoveryCandidateIndices
    override val manualSourceSwitchSnapshot get() = startupGateController.manualSourceSwitchSnapshot
    override val manualSourceRestoreInProgress get() = startupGateController.manualSourceRestoreInProgress
    override var manualSourceCandidateUrl: String?
        get() = startupGateController.manualSourceCandidateUrl
        set(value) { startupGateController.manualSourceCandidateUrl = value }
    override var manualSourceMediaReplaced
        get() = startupGateController.manualSourceMediaReplaced
        set(value) { startupGateController.manualSourceMediaReplaced = value }
    /**
     * The shuffle bag lives on the playback navigator.
     */
    override val shuffleBag get() = playbackStartController.navigator.shuffleBag
    override val iptvEpgToken get() = iptvGuideChromeController.iptvEpgToken
    override val iptvGuideVisible get() = iptvGuideController.iptvGuideVisible
    override var iptvSeriesAudioKey
        get() = iptvGuideController.iptvSeriesAudioKey
        set(value) { iptvGuideController.iptvSeriesAudioKey = value }
    /**
     * Subtitle choices and load state belong to subtitleSourcesController; the activity exposes
     * them to the other controllers.
     */
    override val stremioSubtitles: List<StremioSubtitle> get() = subtitleSourcesController.stremioSubtitles
    override var currentStremioSubtitleIndex
        get() = subtitleSourcesController.currentStremioSubtitleIndex
        set(value) { subtitleSourcesController.currentStremioSubtitleIndex = value }
    override val isLoadingStremioSubtitles get() = subtitleSourcesController.isLoadingStremioSubtitles
    override val failedSubtitleUrls get() = subtitleSourcesController.failedSubtitleUrls
    override var userManuallySelectedSubtitle
        get() = subtitleSourcesController.userManuallySelectedSubtitle
        set(value) { subtitleSourcesController.userManuallySelectedSubtitle = value }
    /**
     * Auto-sync results are kept by autoSyncController.
     */
    override val externalSubtitleActive get() = subtitleController.externalSubtitleActive
    override val autoSyncRunning get() = autoSyncController.autoSyncRunning
    override var autoSyncAppliedOffsetMs
        get() = autoSyncController.autoSyncAppliedOffsetMs
        set(value) { autoSyncController.autoSyncAppliedOffsetMs = value }
    override var autoSyncResultLabel
        get() = autoSyncController.autoSyncResultLabel
        set(value) { autoSyncController.autoSyncResultLabel = value }
    override var autoSyncResultUrl
        get() = autoSyncController.autoSyncResultUrl
        set(value) { autoSyncController.autoSyncResultUrl = value }

    // ---- Lifecycle ----
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before any lazy view or controller that looks up a view.
        setContentView(R.layout.activity_android_tv_torrent_player)
        // Set right after the layout is in, so every *Ready getter reports true from here on.
        viewsBound = true
        // Points the diagnostic log at filesDir/diagnostics before the payload is read and the
        // controllers start.
        DiagnosticFileLog.directory = File(filesDir, "diagnostics")
        // Has to precede everything below that reads the payload, the modes or the sources,
        // including the first access of stremioSubtitleService.
        readPayload(intent)
        // The Up Next views are handed over directly rather than looked up lazily.
        upNextController.upNextCard = findViewById(R.id.android_tv_upnext_card)
        upNextController.upNextTitle = findViewById(R.id.android_tv_upnext_title)
        upNextController.upNextCountdown = findViewById(R.id.android_tv_upnext_countdown)
        upNextController.upNextPoster = findViewById(R.id.android_tv_upnext_poster)
        skipSegmentButton.setOnClickListener { skipSegmentController.skipActiveSegment() }
        // When the channel exists, asks it for source badges and sends the answer to
        // showSourceBadges through the closure; with no channel nothing is asked, and the badge
        // views stay as the layout sets them.
        MainActivity.androidTvPlayerChannel?.invokeMethod("requestSourceBadges", null,
            AndroidTvTorrentPlayerActivityBindViewsRequestBadgesClosure(::showSourceBadges, this))
        // The menu and the source browser are built only now that the content view exists.
        unifiedMenu = buildUnifiedMenu()
        sourceBrowser = TvSourceBrowserController(this, this)
        controlsDockController.setupControls()
        mediaPipelineController.setupPlayer()
        // The guide skin replaces the playlist overlay's views, so it goes in before the playlist is set up.
        playlistController.guideSkin.installGuideOverlaySkin()
        playlistController.guideSkin.bindGuideSkinViews()
        playlistController.setupPlaylist()
        // Registers the metadata receiver that onDestroy unregisters.
        metadataReceiver.setupMetadataReceiver()
        // The matching removeListener runs in onDestroy.
        RecordingRegistry.addListener(iptvRecordingActionsController.recordingRegistryListener)
        // Only one branch runs: IPTV first, then Stremio TV, else ordinary playlist playback.
        when {
            isIptvMode -> {
                bindIptvGuideViews()
                // Marks the starting channel current and keys its series audio as
                // "sourceId::seriesId", for example "a::42", or "::42" with no source id; a
                // channel without a seriesId gets a null key.
                iptvChannels.getOrNull(currentIptvIndex)?.let { current ->
                    current.isCurrent = true
                    iptvSeriesAudioKey = current.seriesId?.let { "${current.sourceId.orEmpty()}::$it" }
                }
                // A new list holding the same entry objects, so reordering or filtering it leaves
                // iptvChannels as it is, while flags such as isCurrent are shared.
                iptvGuideController.iptvBrowseChannels = iptvChannels.toMutableList()
                iptvGuideChromeController.overlay.setupIptvOverlay()
                controlsDockController.styler.setupIptvControls()
                // Playback of the starting channel begins through the guide's navigator.
                iptvGuideController.navigator.playIptvChannel(currentIptvIndex)
            }
            isStremioTvMode -> {
                // The guide is set up only when "stremioTvGuide" is an object; playback of
                // currentIndex starts either way.
                payloadJson.optJSONObject("stremioTvGuide")?.let { stremioTvGuideController.initStremioTvGuide(it) }
                playbackStartController.playItem(currentIndex)
            }
            else -> {
                // Ordinary playback: build the source state, let the startup gate decide whether
                // failover applies, then start the current item.
                sourceSwitchController.setupStremioSources()
                startupGateController.beginStartupFailoverIfEligible()
                playbackStartController.playItem(currentIndex)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Reports to the Dart side that the player is in front.
        progressReporter.sendPlaybackActivityState(true)
    }

    /** Leaving the player reports where playback stood, that the player is no longer in front, and pauses it. */
    override fun onStop() {
        // Progress goes out before the pause, while the player still holds its current position.
        progressReporter.sendProgress(false)
        progressReporter.sendPlaybackActivityState(false)
        player?.pause()
        super.onStop()
    }

    override fun onDestroy() {
        // Teardown undoes onCreate's registrations first, then stops the handlers, the timer and
        // the scope, and releases the player last.
        RecordingRegistry.removeListener(iptvRecordingActionsController.recordingRegistryListener)
        // runCatching absorbs the exception unregisterReceiver throws for a receiver that is not
        // registered.
        metadataReceiver.metadataUpdateReceiver?.let { runCatching { unregisterReceiver(it) } }
        metadataReceiver.metadataUpdateReceiver = null
        // Clearing this handler stops progressTick from posting itself again.
        progressHandler.removeCallbacksAndMessages(null)
        bufferingHandler.removeCallbacksAndMessages(null)
        sleepTimerController.cancelSleepTimer()
        subtitleScope.cancel()
        // The listener is removed before release, and player is nulled so that anything still
        // holding a reference to the activity sees no player.
        player?.removeListener(playbackListener)
        player?.release()
        player = null
        super.onDestroy()
    }

    /** Shows the source badges the Dart side answered, one label each; none unless it has them configured. */
    private fun showSourceBadges(result: TvSourceBadgeResult?) {
        // A null answer, or one not marked configured, shows no badges.
        val badges = result?.takeIf { it.configured }?.badges.orEmpty()
        // Four fixed slots; badges beyond the fourth are not shown.
        val views = listOf(R.id.dtv_badge_1, R.id.dtv_badge_2, R.id.dtv_badge_3, R.id.dtv_badge_4).map { findViewById<TextView>(it) }
        views.forEachIndexed { i, view ->
            view.text = badges.getOrNull(i)?.get("label") as? String
            view.visibility = if (view.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        // The whole row hides when none of its four slots is visible.
        findViewById<View>(R.id.dtv_badges_row).visibility = if (views.any { it.visibility == View.VISIBLE }) View.VISIBLE else View.GONE
    }

    /** Reads the playback payload: the playlist, the sources, and for live TV the channels. */
    private fun readPayload(intent: Intent) {
        // A missing or malformed extra gives an empty object, so everything below falls back to
        // its default: an empty playlist, no sources and no IPTV.
        payloadJson = intent.getStringExtra(EXTRA_PAYLOAD)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
        // Items that fail to parse are dropped without notice, so the list may be shorter than the
        // JSON array.
        val itemsJson = payloadJson.optJSONArray("items") ?: JSONArray()
        val items = (0 until itemsJson.length()).mapNotNull { index ->
            itemsJson.optJSONObject(index)?.let { runCatching { PlaybackItem.fromMap(it.toMap()) }.getOrNull() }
        }
        // Completion thresholds default to 80 and the start percent to 0.0 when the payload leaves
        // them out.
        payload = PlaybackPayload(
            items = items.toMutableList(),
            contentType = payloadJson.optString("contentType"),
            title = payloadJson.nullableString("title"),
            subtitle = payloadJson.nullableString("subtitle"),
            imdbId = payloadJson.nullableString("imdbId"),
            startAtPercent = payloadJson.optDouble("startAtPercent", 0.0),
            collectionGroups = payloadJson.optJSONArray("collectionGroups")?.let { groups -> (0 until groups.length()).mapNotNull { groups.optJSONObject(it) } },
            episodeCompletionThreshold = payloadJson.optInt("episodeCompletionThreshold", 80),
            movieCompletionThreshold = payloadJson.optInt("movieCompletionThreshold", 80),
            localCompletionTracking = payloadJson.optBoolean("localCompletionTracking"),
        )
        rebuildNavigationMaps(payload, payload.contentType)
        // coerceAtLeast keeps the range valid for an empty list, because coerceIn throws when the
        // maximum is below the minimum; startIndex 7 with 3 items gives 2, and with no items gives
        // 0.
        currentIndex = payloadJson.optInt("startIndex", 0).coerceIn(0, (items.size - 1).coerceAtLeast(0))
        // Each source gets its position in the JSON array, so when a non-object entry is skipped,
        // later sources keep JSON indices that differ from their positions in stremioSources.
        payloadJson.optJSONArray("sources")?.let { sources ->
            for (index in 0 until sources.length()) {
                sources.optJSONObject(index)?.let { stremioSources.add(StremioSource.fromJson(it, index)) }
            }
        }
        payloadJson.optJSONArray("sourceAddons")?.let { addons ->
            for (i in 0 until addons.length()) addons.optJSONObject(i)?.let { sourceAddons.add(TvSourceAddon(it.optString("id"), it.optString("sourceKey"), it.optString("name"))) }
        }
        // Clamped like currentIndex, here to the sources that were actually added.
        currentStremioSourceIndex = payloadJson.optInt("sourceIndex", 0).coerceIn(0, (stremioSources.size - 1).coerceAtLeast(0))
        // Startup failover settings: no retry on failure, one attempt and no resolver provider
        // unless the payload says otherwise.
        startupGateController.startupTryNextOnFailure = payloadJson.optBoolean("startupTryNextOnFailure")
        startupGateController.startupMaxAttempts = payloadJson.optInt("startupMaxAttempts", 1)
        startupGateController.startupResolverProvider = payloadJson.nullableString("startupResolverProvider")
        startupGateController.startupRecoveryAvailable = payloadJson.optBoolean("startupRecoveryAvailable")
        startupGateController.startupHasRemainingSavedSources = payloadJson.optBoolean("startupHasRemainingSavedSources")
        // Only the key's presence counts, whatever its value.
        isStremioTvMode = payloadJson.has("stremioTvGuide")
        // All IPTV state is read only when the payload has a channel array.
        payloadJson.optJSONArray("iptvChannels")?.let { channels ->
            isIptvMode = true
            iptvChannels = parseIptvChannels(channels)
            iptvSources = parseIptvSources(payloadJson.optJSONArray("iptvSources"))
            iptvGuideController.iptvLists = parseIptvLists(payloadJson.optJSONArray("iptvLists"))
            iptvSourceId = payloadJson.nullableString("iptvSourceId")
            // The source name is set only when a source's id matches iptvSourceId.
            iptvSources.firstOrNull { it.id == iptvSourceId }?.let { iptvGuideController.iptvSourceName = it.name }
            iptvGuideController.iptvCategories = parseStringList(payloadJson.optJSONArray("iptvCategories")).toMutableList()
            // Clamped like the other indices, and the starting channel's HTTP headers (none if it
            // has none) are taken from it.
            currentIptvIndex = payloadJson.optInt("currentIptvIndex", 0).coerceIn(0, (iptvChannels.size - 1).coerceAtLeast(0))
            currentIptvHttpHeaders = iptvChannels.getOrNull(currentIptvIndex)?.httpHeaders ?: emptyMap()
        }
    }

    /** Hands the guide and its chrome the views of the channel guide overlay. */
    private fun bindIptvGuideViews() {
        // Hands each guide view to the controller that draws it; these ids are looked up only in
        // IPTV mode.
        with(iptvGuideController) {
            iptvGuideOverlay = findViewById(R.id.iptv_guide_overlay); iptvGuideList = findViewById(R.id.iptv_guide_list)
            iptvGuideSearch = findViewById(R.id.iptv_guide_search); iptvSourceButton = findViewById(R.id.iptv_source_button)
            iptvCategoryButton = findViewById(R.id.iptv_category_button); iptvGuideTitle = findViewById(R.id.iptv_guide_title)
            iptvGuideCountText = findViewById(R.id.iptv_guide_count); iptvBrowseLoading = findViewById(R.id.iptv_browse_loading)
        }
        with(iptvGuideChromeController) {
            iptvGuideCurrentName = findViewById(R.id.iptv_guide_current_name); iptvGuideCurrentGroup = findViewById(R.id.iptv_guide_current_group)
            iptvGuideCurrentEpg = findViewById(R.id.iptv_guide_current_epg); iptvGuideNowLetter = findViewById(R.id.iptv_guide_now_letter)
            iptvGuideNowLogo = findViewById(R.id.iptv_guide_now_logo); iptvGuideNowPlaying = findViewById(R.id.iptv_guide_now_playing)
            iptvEpgPanel = findViewById(R.id.iptv_epg_panel); iptvEpgChannelName = findViewById(R.id.iptv_epg_channel_name)
            iptvEpgChannelGroup = findViewById(R.id.iptv_epg_channel_group); iptvEpgDate = findViewById(R.id.iptv_epg_date)
            iptvEpgList = findViewById(R.id.iptv_epg_list); iptvEpgEmpty = findViewById(R.id.iptv_epg_empty)
            iptvEpgLoading = findViewById(R.id.iptv_epg_loading); iptvEpgLetter = findViewById(R.id.iptv_epg_letter)
            iptvEpgLogo = findViewById(R.id.iptv_epg_logo)
        }
    }

    /**
     * JSON null becomes Kotlin null and nested objects are converted recursively; arrays are
     * passed on as JSONArray values.
     */
    private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
        when (val value = get(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            else -> value
        }
    }

    /**
     * The first lambda builds the chosen section's model each time it runs, from the controllers'
     * current values, so the menu reflects state at the moment it is built; the second lambda runs
     * catalog subtitle searches.
     */
    private fun buildUnifiedMenu(): UnifiedMenuController {
        val sections = listOf("audio" to "Audio", "subs" to "Subtitles", "playback" to "Playback")
        return UnifiedMenuController(this, findViewById(android.R.id.content), sections, { section, col1, focus ->
            when (section) {
                "audio" -> UnifiedMenuSections.audioModel(
                    col1, focus,
                    displayController.audioTrackLabels(), displayController.currentAudioTrackIndex(), { displayController.selectAudioTrack(it) },
                    displayController.nightModeLabels, displayController.nightModeIndex, { displayController.onAudioNightModeChosen(it) },
                )
                "subs" -> subtitleSourcesController.umSubsModel(col1, focus)
                else -> UnifiedMenuSections.playbackModel(
                    col1, focus,
                    playbackSpeeds.toList(), playbackSpeeds[playbackSpeedIndex], { displayController.selectPlaybackSpeed(playbackSpeeds.indexOf(it)) },
                    continuousShuffleEnabled, { playbackStartController.navigator.playRandom() }, { continuousShuffleEnabled = it },
                    sleepTimerController,
                )
            }
        }, { query -> subtitleSourcesController.dialogs.searchSubtitleCatalog(query) })
    }

    // ---- Remote keys ----
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN events, held-key repeats included, reach handleKey; key-ups and any key
        // handleKey declines go to the default dispatch.
        if (event.action == KeyEvent.ACTION_DOWN && handleKey(event)) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Order matters: the seekbar first, then BACK and the mode keys, then open overlays, and in
     * clean playback the D-pad actions; any key still left shows the controls.
     */
    private fun handleKey(event: KeyEvent): Boolean {
        val seek = controlsOverlayController.seek
        // Rewind and fast-forward are offered to the seek controller even while the seekbar is
        // hidden.
        val scrubKey = event.keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || event.keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
        // The full-screen seekbar takes every key, BACK included, while it shows.
        if ((seekbarVisible || scrubKey) && seek.handleScrubKey(event.keyCode, event)) return true
        // Computed before any key is handled, so it reflects the overlays as they stood when the
        // key arrived.
        val overlayOpen = controlsMenuVisible || playlistVisible || unifiedMenu?.isVisible == true ||
            sourceBrowser?.isVisible == true || iptvGuideController.iptvGuideVisible ||
            stremioTvGuideController.stremioTvGuideVisible || upNextVisible ||
            syncOverlay?.isVisible == true || linePickerOverlay?.isVisible == true
        when (event.keyCode) {
            // BACK closes one layer per press, in this priority order; false lets the default back
            // handling run.
            KeyEvent.KEYCODE_BACK -> return when {
                unifiedMenu?.isVisible == true -> { unifiedMenu?.hide(); true }
                sourceBrowser?.isVisible == true -> { sourceBrowser?.hide(); true }
                iptvGuideController.iptvGuideVisible -> { iptvGuideController.hideIptvGuide(); true }
                stremioTvGuideController.stremioTvGuideVisible -> { stremioTvGuideController.hideStremioTvGuide(); true }
                playlistVisible -> { playlistController.hidePlaylist(); true }
                upNextVisible -> { upNextController.dismissUpNext(); true }
                controlsMenuVisible -> { hideControlsMenu(); true }
                else -> false
            }
            // Channel keys are taken only in IPTV mode: Up steps by +1 and Down by -1; in other
            // modes they fall through to the checks below.
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN -> if (isIptvMode) {
                iptvGuideController.navigator.zapIptvChannel(if (event.keyCode == KeyEvent.KEYCODE_CHANNEL_UP) 1 else -1)
                return true
            }
            KeyEvent.KEYCODE_GUIDE -> if (isIptvMode) { iptvGuideController.toggleIptvGuide(); return true }
            // Right in the channel list with no schedule pane open shows the focused channel's
            // schedule; with nothing focused the key falls through.
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (iptvGuideController.iptvGuideVisible && !iptvGuideChromeController.iptvEpgVisible) {
                iptvGuideChromeController.focusedIptvGuideEntry()?.let { iptvGuideChromeController.showIptvSchedulePane(it); return true }
            }
            // Play/pause is always consumed, whatever is showing.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { togglePlayPause(); return true }
        }
        // Held Up in the Stremio TV guide stays in its list; Up in clean playback opens the guide.
        if (stremioTvGuideController.stremioTvGuideVisible && stremioTvGuideController.holdsHeldUpInList(event)) return true
        // With any overlay open, the remaining keys go to its views.
        if (overlayOpen) return false
        // In Stremio TV mode, Up during clean playback opens the guide.
        if (isStremioTvMode && event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            stremioTvGuideController.showStremioTvGuideFromUp(event)
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) {
            // Returns false so the focused skip button handles OK itself.
            if (skipSegmentButton.isFocused) return false // OK on the skip button clicks it
            controlsOverlayController.handlePlayPauseToggleFromCenter()
            return true
        }
        // Left and right seek only when the seek controller takes them; otherwise they open the
        // controls below.
        if ((event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) &&
            seek.handleScrubKey(event.keyCode, event)
        ) return true
        // Any other key in clean playback shows the controls and is consumed there.
        controlsOverlayController.showControlsMenu()
        return true
    }

    // ---- Buffering, screen and resume hold ----
    fun showBufferingIndicatorDebounced() {
        // Debounced: if hideBufferingIndicator runs within 600 ms, the pending post is removed and
        // the spinner never shows.
        bufferingHandler.removeCallbacksAndMessages(null)
        bufferingHandler.postDelayed({ bufferingIndicator.visibility = View.VISIBLE }, BUFFERING_DEBOUNCE_MS)
    }

    override fun hideBufferingIndicator() {
        // Cancels a pending show before hiding, so a late post can't bring the spinner back.
        bufferingHandler.removeCallbacksAndMessages(null)
        bufferingIndicator.visibility = View.GONE
    }

    /**
     * Keeps the screen on while playing; releaseScreenForSleep clears the same flag.
     */
    fun holdScreenForPlayback() = window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    override fun releaseScreenForSleep() = window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    /** Holds the resume target while the player settles on it, so progress reports don't save an earlier position. */
    fun armResumeHold(targetMs: Long, durationMs: Long) {
        // Targets at or below 0, or at or past the duration, arm nothing; a target of 90000 with a
        // duration of 3600000 is held.
        if (targetMs <= 0L || targetMs >= durationMs) return
        heldResumeTargetMs = targetMs
        resumeHoldArmedAtMs = System.currentTimeMillis()
    }

    override fun releaseResumeHold() {
        heldResumeTargetMs = null
        resumeHoldArmedAtMs = 0L
    }

    /**
     * While the reported position is below the target the target is returned: position 2000
     * against target 90000 gives 90000, and position 95000 gives null.
     */
    override fun heldResumePositionMs(positionMs: Long): Long? = heldResumeTargetMs?.takeIf { positionMs < it }

    fun reportDecoderFailure(error: PlaybackException) {
        // Logs the decoder failure, then shows the user the error code name.
        DiagnosticFileLog.recordError("player", "decoder_failure", error)
        Toast.makeText(this, "This video can't be played on this device (${error.errorCodeName})", Toast.LENGTH_LONG).show()
    }

    override fun recordPlaybackLifecycle(event: String, detail: String) {
        DiagnosticFileLog.record("playback", event, detail)
    }

    // ---- Forwarding to the controllers ----
    override fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    override fun guideTypeface(fontName: String?): Typeface =
        fontName?.let { Typeface.create(it, Typeface.NORMAL) } ?: Typeface.DEFAULT
    override fun playItem(index: Int) = playbackStartController.playItem(index)
    override fun playItem(index: Int, forceRestart: Boolean) = playbackStartController.playItem(index, forceRestart = forceRestart)
    /**
     * This overload always forces a restart, and resume false starts from the beginning.
     */
    override fun playItem(index: Int, resume: Boolean, autoPlay: Boolean, shuffleAttempt: ShufflePlaybackAttempt?) =
        playbackStartController.playItem(index, forceRestart = true, startFromBeginning = !resume, shuffleAttempt = shuffleAttempt)
    override fun playNext() = playbackStartController.navigator.playNext()
    override fun playPrevious() = playbackStartController.navigator.playPrevious()
    override fun playStremioTvPlaybackMap(channel: StremioTvGuideChannel, playback: Map<*, *>, streamUrl: String, title: String, torrentReady: Boolean) =
        playbackStartController.playStremioTvPlaybackMap(channel, playback, streamUrl, title, torrentReady)
    override fun canShuffleWholeShow() = playbackStartController.navigator.canShuffleWholeShow()
    override fun pickShuffleIndex() = playbackStartController.navigator.pickShuffleIndex()
    override fun failShufflePlayback() = playbackStartController.navigator.failShufflePlayback()
    override fun showRandomPlaybackDialog() = playbackStartController.navigator.showRandomPlaybackDialog()
    override fun updateCatalogEpisodeControls() = playbackStartController.navigator.updateCatalogEpisodeControls()
    override fun watchShufflePlayback(attempt: ShufflePlaybackAttempt) = playbackStartController.navigator.watchShufflePlayback(attempt)
    override fun yieldEpisodeFetchToQueuedShuffle() = playbackStartController.navigator.yieldEpisodeFetchToQueuedShuffle()
    override fun getNextPlayableIndex(fromIndex: Int) = playlistController.getNextPlayableIndex(fromIndex)
    override fun rebuildPlaylistContent() = playlistController.rebuildPlaylistContent()
    override fun buildMergedSource(videoUrl: String, audioUrl: String): MergingMediaSource =
        playbackStartController.buildMergedSource(videoUrl, audioUrl)!!
    override fun discoverProtectedMime(url: String, headers: Map<String, String>, callback: (String?) -> Unit) =
        playbackStartController.discoverProtectedMime(url, headers, callback)
    override fun guideAdjacent(payload: PlaybackPayload, item: PlaybackItem?, delta: Int): SeasonEpisode? =
        item?.let { guideAdjacentEpisode(payload, it, delta) }
    override fun guideAdjacent(payload: PlaybackPayload, item: PlaybackItem, currentIndex: Int, forward: Boolean): SeasonEpisode? =
        guideAdjacentEpisode(payload, item, if (forward) 1 else -1)
    override fun restartProgressUpdates() {
        // Removing any pending tick first keeps a single tick chain running, however often this is
        // called.
        progressHandler.removeCallbacks(progressTick)
        progressHandler.post(progressTick)
    }
    override fun startSeekbarProgressUpdates() = controlsOverlayController.seek.startSeekbarProgressUpdates()
    override fun sendProgress(completed: Boolean) = progressReporter.sendProgress(completed)
    override fun armStartupCandidate(sourceIndex: Int) = startupGateController.armStartupCandidate(sourceIndex)
    override fun beginManualSourceCandidate(sourceIndex: Int) = startupGateController.beginManualSourceCandidate(sourceIndex)
    override fun failManualSourceCandidate(reason: String) = startupGateController.failManualSourceCandidate(reason)
    override fun failStartupResolution(index: Int, reason: String) = startupGateController.failStartupResolution(index, reason)
    override fun startupSourceFields(sourceIndex: Int) = startupGateController.startupSourceFields(sourceIndex)
    override fun reportValidatedSourceCommit(sourceIndex: Int) {
        // Tells the channel which source this session committed, keyed by
        // sourcePersistenceSessionId.
        MainActivity.androidTvPlayerChannel?.invokeMethod(
            "startupSourceCommitted",
            mapOf("sourcePersistenceSessionId" to sourcePersistenceSessionId, "sourceIndex" to sourceIndex),
        )
    }
    override fun attemptPikPakPlaybackLoop(item: PlaybackItem, attempt: Int, retryId: Int) =
        pikPakRetryController.attemptPikPakPlaybackLoop(item, attempt, retryId)
    override fun cancelPikPakRetry() = pikPakRetryController.cancelPikPakRetry()
    override fun hidePikPakRetryOverlay() = pikPakRetryController.hidePikPakRetryOverlay()
    override fun requestMetadataFromFlutter() = metadataReceiver.requestMetadataFromFlutter()
    override fun requestMoreTorrentSources(mode: String) = sourceFetchController.requestMoreTorrentSources(mode)
    override fun failMoreTorrentSources() = sourceFetchController.failMoreTorrentSources()
    override fun setupStremioSources() = sourceSwitchController.setupStremioSources()
    override fun updateStremioQualityBadge() = sourceSwitchController.updateStremioQualityBadge()
    override fun watchSourceSwitchOutcome(candidateIndex: Int) = sourceSwitchController.watchSourceSwitchOutcome(candidateIndex)
    override fun dropStaleSourceSwitchFeedback() = sourceSwitchController.dropStaleSourceSwitchFeedback()
    override fun setResolvingState(resolving: Boolean) = controlsOverlayController.setResolvingState(resolving)
    override fun hideControlsMenu() = controlsOverlayController.hideControlsMenu()
    override fun scheduleHideControlsMenu() = controlsOverlayController.scheduleHideControlsMenu()
    override fun cancelScheduledHideControlsMenu() = controlsOverlayController.cancelScheduledHideControlsMenu()
    override fun togglePlayPause() = controlsOverlayController.togglePlayPause()
    override fun fadeInNextOverlay() = controlsOverlayController.fadeInNextOverlay()
    override fun hideNextOverlay() = controlsOverlayController.hideNextOverlay()
    override fun updateSubtitleControlsLift() = controlsOverlayController.updateSubtitleControlsLift()
    override fun seekBy(ms: Long) = controlsOverlayController.seek.seekBy(ms)
    override fun setupCinemaProgressBar() = controlsOverlayController.seek.setupCinemaProgressBar()
    override fun showStatusPill(message: String) = statusPillController.showStatusPill(message)
    override fun showStatusPillTransient(message: String) = statusPillController.showStatusPillTransient(message)
    override fun hideStatusPill() = statusPillController.hideStatusPill()
    override fun applySubtitleSettings() = subtitleController.applySubtitleSettings()
    override fun getActiveExternalSubtitleUrl() = subtitleController.activeExternalSubtitleUrl
    override fun showSearchSubtitleDialog() = subtitleSourcesController.dialogs.showSearchSubtitleDialog()
    override fun currentSubtitleIdentityLabel() = subtitleSourcesController.currentSubtitleIdentityLabel()
    override fun tryAutoSelectAddonSubtitle() = subtitleSourcesController.tryAutoSelectAddonSubtitle()
    override fun resetSubtitleState() = subtitleSourcesController.resetSubtitleState()
    override fun runSubtitleAutoSync(quiet: Boolean) = autoSyncController.runSubtitleAutoSync(quiet)
    override fun startAutoSyncLadder() = autoSyncController.startAutoSyncLadder()
    override fun cancelAutoSyncLadder() = autoSyncController.cancelAutoSyncLadder()
    override fun scheduleAutoSyncVerify() = autoSyncController.scheduleAutoSyncVerify()
    override fun cancelAutoSyncVerify() = autoSyncController.cancelAutoSyncVerify()
    override fun showSyncToast(icon: String, iconColor: Int, label: String, value: String?, durationMs: Long?, uppercase: Boolean) =
        autoSyncController.showSyncToast(icon, iconColor, label, value, durationMs, uppercase)
    override fun beginIptvPlayback(channel: IptvChannelEntry) = iptvChannelStartController.beginIptvPlayback(channel)
    override fun setIptvMediaItem(channel: IptvChannelEntry, url: String) = iptvTuneController.setIptvMediaItem(channel, url)
    override fun restoreParkedIptvTwinIfNeeded() = iptvTuneController.trial.restoreParkedIptvTwinIfNeeded()
    override fun hideIptvGuide() = iptvGuideController.hideIptvGuide()
    override fun commitIptvAllCategorySearch() = iptvGuideController.commitIptvAllCategorySearch()
    override fun checkpointCurrentIptvPosition() = iptvGuideController.navigator.checkpointCurrentIptvPosition()
    override fun updateIptvEpisodeControls() = iptvGuideController.navigator.updateIptvEpisodeControls()
    override fun switchToIptvChannel(channel: IptvChannelEntry, restartPlayback: Boolean, userInitiated: Boolean) =
        iptvGuideController.navigator.switchToIptvChannel(channel, restartPlayback, userInitiated)
    override fun hideIptvEpgPane() = iptvGuideChromeController.hideIptvEpgPane()
    override fun onAudioLanguagePicked(language: String?) = iptvGuideController.navigator.onIptvSeriesAudioPicked(language)
    override fun updateIptvGuideCurrentName() = iptvGuideChromeController.updateIptvGuideCurrentName()
    override fun updateIptvControlPresentation(channel: IptvChannelEntry?) = controlsDockController.styler.updateIptvControlPresentation(channel)
    override fun showControlsAndFocusProgressBar() {
        // The cinema progress bar is focused when present, else the line-style one; with neither,
        // only the controls show.
        controlsOverlayController.showControlsMenu()
        // The overlay posts the pause button's focus; the progress bar's is posted after it.
        (cinemaProgressContainer ?: drasazaProgressLine)?.let { bar -> bar.post { bar.requestFocus() } }
    }

    /** Follows the player while it plays: skip segments, Up Next and progress reports to the Dart side. */
    private var progressTicks = 0
    /**
     * Reschedules itself every second; once player is null it returns without posting again, which
     * ends the chain.
     */
    private val progressTick: Runnable = object : Runnable {
        override fun run() {
            val player = player ?: return
            val position = player.currentPosition
            val duration = player.duration
            // Skip segments and Up Next run only for non-live media with a known, positive
            // duration.
            if (!isIptvMode && duration > 0L) {
                skipSegmentController.updateSkipSegmentState(position, duration)
                upNextController.maybeShowUpNext()
            }
            // Live twin trials are judged on the rendered output buffer count, or -1 when the
            // player has no decoder counters.
            if (isIptvMode) iptvTuneController.trial.judgeIptvTwinTrial(player.videoDecoderCounters?.renderedOutputBufferCount ?: -1)
            // The counter advances only while playing, so a report goes out on every tenth playing
            // tick, about every ten seconds of playback.
            if (player.isPlaying && ++progressTicks % PROGRESS_REPORT_TICKS == 0) progressReporter.sendProgress(false)
            progressHandler.postDelayed(this, PROGRESS_TICK_MS)
        }
    }

    /**
     * Matches stored names case-insensitively, so "ott" selects OTT; a missing or unknown value
     * gives the default.
     */
    private inline fun <reified E : Enum<E>> preferenceEnum(key: String, default: E): E =
        playerPreferences.getString(key, null)?.let { value -> enumValues<E>().firstOrNull { it.name.equals(value, true) } } ?: default

    /** The next or previous episode of the show's guide around [item], when the guide has one. */
    private fun guideAdjacentEpisode(payload: PlaybackPayload, item: PlaybackItem, delta: Int): SeasonEpisode? {
        // An item without both a season and an episode has no neighbour.
        val season = item.season ?: return null
        val episode = item.episode ?: return null
        // Sorting by season, then episode, makes adjacency follow the guide's order: with S1E1,
        // S1E2 and S2E1, delta +1 from S1E2 gives S2E1.
        val guide = payload.guideEpisodes.sortedWith(compareBy({ it.season }, { it.episode }))
        val index = guide.indexOfFirst { it.season == season && it.episode == episode }
        // An episode that is not in the guide has no neighbour, and stepping past either end gives
        // null.
        if (index < 0) return null
        return guide.getOrNull(index + delta)?.let { SeasonEpisode(it.season, it.episode) }
    }

    companion object {
        /** The playback payload, as a JSON object. */
        const val EXTRA_PAYLOAD = "com.drasaza.app.tv.extra.PAYLOAD"
        /**
         * How long buffering must last before the spinner shows.
         */
        private const val BUFFERING_DEBOUNCE_MS = 600L
        /**
         * Interval between progressTick runs.
         */
        private const val PROGRESS_TICK_MS = 1_000L
        /** Progress goes to the Dart side every this many ticks while playing. */
        private const val PROGRESS_REPORT_TICKS = 10

        /**
         * The payload travels as a string and readPayload parses it back into an object.
         */
        fun startIntent(context: Context, payload: JSONObject): Intent =
            Intent(context, AndroidTvTorrentPlayerActivity::class.java).putExtra(EXTRA_PAYLOAD, payload.toString())
    }
}
