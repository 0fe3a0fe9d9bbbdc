/*
 * Runs the TV player's startup gate, the overlay shown while a stream is opening, and the failover
 * between Stremio sources when a candidate does not start. beginStartupFailoverIfEligible creates
 * a StartupFailoverCursor and arms the first candidate. Later player callbacks reach either
 * commitStartupCandidate, which hides the gate, or failStartupCandidate, which picks the next
 * eligible source, asks for recovery sources, or finishes the activity. A second path handles a
 * source the user picks by hand: it snapshots the payload, then either commits the new source or
 * restores the snapshot. All delayed work is posted on host.progressHandler, and the stored
 * Runnables plus the generation and resolution counters let stale callbacks be cancelled or
 * recognised as outdated.
 */
package com.drasaza.app.tv

import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.drasaza.app.MainActivity
import com.drasaza.app.R
import com.drasaza.app.diagnostics.DiagnosticFileLog
import java.util.Locale

/**
 * Holds no player or views of its own; everything is read and changed through Host, and every
 * delayed task is posted on the host's handler, so all methods are expected to run on that
 * handler's thread.
 */
@Suppress("DEPRECATION")
class TvStartupGateController(
    private val activity: AppCompatActivity,
    internal val host: Host,
) {
    /**
     * Failure keys built by StremioSource.failureKey(reason) for each failed startup candidate,
     * cleared on every new startup run; the next-candidate filter skips a source only when its
     * decoding-failure key or its no-argument key is present.
     */
    private val startupFailedReleases = mutableSetOf<List<Any?>>()

    /**
     * Activity-side state and callbacks; the controller writes currentIndex,
     * currentStremioSourceIndex and stremioResolutionToken back through it, so the host must
     * expose live values rather than copies.
     */
    interface Host {
        val progressHandler: Handler
        val player: ExoPlayer?
        val payload: PlaybackPayload?
        var currentIndex: Int
        var currentStremioSourceIndex: Int
        val stremioSources: MutableList<StremioSource>
        val startupGateView: View
        val startupGateStatus: TextView
        val titleView: TextView
        val controlsMenuVisible: Boolean
        val moreSourcesLoadingMode: String?
        val sourcePersistenceSessionId: Int
        val pikPakRetryId: Int
        val mediaPreparationGeneration: Int
        val hasPlaylistResolver: Boolean
        val isIptvMode: Boolean
        val isStremioTvMode: Boolean
        val movieMoreSources: Boolean
        val seriesSourceTabs: Boolean
        val sourceBrowser: TvSourceBrowserController?
        val sourceSwitchController: TvSourceSwitchController
        var stremioResolutionToken: Int

        fun restartProgressUpdates()
        fun setResolvingState(resolving: Boolean)
        fun hideStatusPill()
        fun showStatusPillTransient(message: String)
        fun heldResumePositionMs(fallbackMs: Long): Long?
        fun playItem(index: Int, forceRestart: Boolean)
        fun reportValidatedSourceCommit(sourceIndex: Int)
        fun requestMoreTorrentSources(mode: String)
        fun failMoreTorrentSources()
        fun rebuildPlaylistContent()
    }

    // ── State ─────────────────────────────────────────────────────────────────

    internal var startupResolverProvider: String? = null
    /**
     * True once a torrent candidate has been tried under the PikPak resolver; from then on,
     * further torrent candidates are filtered out of failover.
     */
    private var startupPikPakTorrentAcquisitionAttempted = false
    /**
     * Used only when startupTryNextOnFailure is true; otherwise each run is capped at a single
     * attempt.
     */
    internal var startupMaxAttempts = 1
    internal var startupTryNextOnFailure = false
    internal var startupFailoverCursor: StartupFailoverCursor? = null
    /**
     * Incremented on every arm, failure and commit, and captured by the timeout closure built for
     * each armed candidate.
     */
    internal var startupFailoverGeneration = 0
    internal var startupFailoverTimeout: Runnable? = null
    internal var startupCommitCheck: Runnable? = null
    internal var pikPakGateReprepare: Runnable? = null
    /**
     * Zero means no candidate has been armed yet, and the elapsed-time helpers then report 0.
     */
    internal var startupCandidateStartedElapsedMs = 0L
    /**
     * Start of the one-second grace given to an AIOstreams startup candidate whose duration is
     * still unknown; zero means the grace has not started.
     */
    private var startupFirstFrameAtElapsedMs = 0L
    internal var startupRecoveryAvailable = false
    internal var startupHasRemainingSavedSources = false
    internal var startupRecoveryNextMode: String? = null
    internal var startupRecoveryCandidateIndices: List<Int>? = null
    internal var startupRecoveryConsumed = false
    internal var startupRecoveryProducedCandidates = false
    internal var startupRecoveryFetching = false
    /**
     * Re-entrancy guard so that a failure raised while a failure is already being handled, for
     * example from player.stop(), is dropped.
     */
    internal var startupFailoverDispatching = false
    internal var startupSourcesExhausted = false
    internal var manualSourceRestoreInProgress = false
    internal var manualSourceSwitchSnapshot: ManualSourceSwitchSnapshot? = null
    internal var manualSourceSwitchIndex: Int? = null
    internal var manualSourceMediaReplaced = false
    internal var manualSourceCandidateUrl: String? = null
    private var manualSourceFirstFrameAtElapsedMs = 0L
    private var manualSourceCandidateStartedElapsedMs = 0L
    internal var manualSourceSwitchTimeout: Runnable? = null
    internal var manualSourceCommitCheck: Runnable? = null

    /**
     * Example: armed at elapsedRealtime 10_000 and read at 13_500 gives 3_500; an unarmed
     * candidate gives 0.
     */
    internal fun startupCandidateElapsedMs(): Long =
        if (startupCandidateStartedElapsedMs <= 0L) 0L
        else (SystemClock.elapsedRealtime() - startupCandidateStartedElapsedMs).coerceAtLeast(0L)

    /**
     * Looks at the payload item at host.currentIndex; a missing payload or an out-of-range index
     * passes null to the PikPak check.
     */
    internal fun currentPlaybackItemIsPikPak(): Boolean {
        val playbackPayload = host.payload
        val item = playbackPayload?.items?.getOrNull(host.currentIndex)
        return isPikPakPlaybackItem(item)
    }

    /**
     * Decides whether a watchdog should wait longer instead of failing. PikPak items get up to 120
     * s with no other condition. Any other item needs a player with no error, still buffering,
     * with some media buffered, and under 45 s. Example: a non-PikPak stream buffering at 30 s
     * with data buffered returns true; at 46 s it returns false.
     */
    internal fun startupWatchdogShouldExtend(startedElapsedMs: Long): Boolean {
        val elapsedMs = if (startedElapsedMs <= 0L) {
            0L
        } else {
            (SystemClock.elapsedRealtime() - startedElapsedMs).coerceAtLeast(0L)
        }
        return if (currentPlaybackItemIsPikPak()) {
            // PikPak items get a longer watchdog window.
            elapsedMs < 120_000L
        } else {
            // With no player there is nothing to wait for, so the watchdog is not extended.
            val exo = host.player ?: return false
            exo.playerError == null &&
                exo.playbackState == Player.STATE_BUFFERING &&
                exo.totalBufferedDuration > 0L &&
                elapsedMs < 45_000L
        }
    }

    /**
     * Queues a single prepare-and-play retry 4 s later for a PikPak item whose player reported an
     * error. A pending task makes later calls no-ops until it runs or is cancelled.
     */
    fun schedulePikPakGateReprepare(retryIdWhenQueued: Int? = null) {
        if (pikPakGateReprepare != null) return
        // The player, retry id and preparation generation are captured now so the task can tell if
        // the media changed while it waited.
        val queuedPlayer = host.player
        val queuedPikPakRetryId = host.pikPakRetryId
        val queuedMediaPreparationGeneration = host.mediaPreparationGeneration
        val task = Runnable {
            // Cleared first so that a new reprepare can be scheduled even if this run bails out.
            pikPakGateReprepare = null
            val pendingStartupFailover = startupFailoverCursor?.committed == false
            val pendingManualSourceSwitch =
                manualSourceSwitchSnapshot != null
            val pikPakRetryStillCurrent = host.isStremioTvMode &&
                retryIdWhenQueued != null &&
                retryIdWhenQueued == host.pikPakRetryId
            // Skips the retry if the activity is closing, the player or its media changed, no
            // startup failover, manual switch or current Stremio TV retry is pending, the item is
            // not PikPak, or the error has already cleared.
            if (activity.isFinishing || activity.isDestroyed ||
                host.player !== queuedPlayer ||
                queuedPikPakRetryId != host.pikPakRetryId ||
                queuedMediaPreparationGeneration != host.mediaPreparationGeneration ||
                (!pendingStartupFailover && !pendingManualSourceSwitch &&
                    !pikPakRetryStillCurrent) ||
                !currentPlaybackItemIsPikPak() ||
                host.player?.playerError == null
            ) {
                return@Runnable
            }
            startupLog("event=pikpak_reprepare")
            host.player?.prepare()
            host.player?.play()
        }
        pikPakGateReprepare = task
        host.progressHandler.postDelayed(task, 4_000L)
    }

    internal fun cancelPikPakGateReprepare() {
        pikPakGateReprepare?.let { host.progressHandler.removeCallbacks(it) }
        pikPakGateReprepare = null
    }

    /**
     * Starts the clock and the UI for one startup candidate. Earlier timeout and commit-check
     * tasks are removed first, so only the newest candidate can time out or commit.
     */
    internal fun armStartupCandidate(index: Int) {
        startupFailoverTimeout?.let { host.progressHandler.removeCallbacks(it) }
        startupCommitCheck?.let { host.progressHandler.removeCallbacks(it) }
        startupCommitCheck = null
        startupFirstFrameAtElapsedMs = 0L
        startupCandidateStartedElapsedMs = SystemClock.elapsedRealtime()
        // The new generation is handed to the timeout closure; a later arm, failure or commit
        // bumps it again.
        val generation = ++startupFailoverGeneration
        // No startup timeout is armed in Stremio TV mode.
        val timeout = TvStartupGateControllerArmStartupCandidateTimeoutClosure(generation, this)
        // Outside Stremio TV mode, a candidate that neither commits nor fails within 12 s hits the
        // timeout closure.
        startupFailoverTimeout = if (host.isStremioTvMode) null else timeout
        if (!host.isStremioTvMode) host.progressHandler.postDelayed(timeout, 12_000L)

        // The first attempt on a torrent source (outside PikPak) keeps the gate hidden.
        val attempt = startupFailoverCursor?.attempts ?: 1
        val hiddenFirstTorrentHandoff = attempt <= 1 &&
            host.stremioSources.getOrNull(index)?.streamType == "torrent" &&
            !currentPlaybackItemIsPikPak()
        host.startupGateView.isVisible = !hiddenFirstTorrentHandoff
        val startupTitle = activity.findViewById<TextView>(R.id.startup_title)
        startupTitle.text = host.titleView.text
        // Any running animation is cancelled so the title restarts from alpha 0 and a 12 px offset
        // for each candidate.
        startupTitle.animate().cancel()
        startupTitle.alpha = 0f
        startupTitle.translationY = 12f
        startupTitle.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(600L)
            .start()
        // Focus moves to the back button only when the gate is shown and nothing inside it already
        // holds focus.
        if (!hiddenFirstTorrentHandoff && !host.startupGateView.hasFocus()) {
            activity.findViewById<View>(R.id.startup_back).requestFocus()
        }
        activity.findViewById<TextView>(R.id.startup_explanation).text =
            if (attempt <= 1) "Connecting and waiting for the first frames." else
                "The previous source couldn’t start. Trying an alternative."
        host.startupGateStatus.text = if (hiddenFirstTorrentHandoff) {
            "Loading stream…"
        } else if (attempt <= 1) {
            "Opening your stream"
        } else {
            "Connecting to another source"
        }
        val sourceFields = startupSourceFields(index)
        // Typed Any so the log shows either "none" or the millisecond value.
        val timeoutMs: Any = if (host.isStremioTvMode) "none" else 12_000L
        startupLog("event=candidate_open attempt=$attempt generation=$generation $sourceFields timeoutMs=$timeoutMs")
    }

    /**
     * Begins a startup run for the current source. All recovery flags and failed-release keys are
     * reset first, so state from an earlier run cannot block candidates in this one.
     */
    fun beginStartupFailoverIfEligible() {
        startupSourcesExhausted = false
        startupRecoveryConsumed = false
        startupRecoveryProducedCandidates = false
        startupRecoveryNextMode = null
        startupRecoveryCandidateIndices = null
        startupFailedReleases.clear()
        val payload = host.payload
        if (payload == null) {
            startupLog("event=bypass reason=missing_payload")
            return
        }
        // In Stremio TV mode only AIOstreams sources go through startup failover.
        val selected = host.stremioSources.getOrNull(host.currentStremioSourceIndex)
        // In Stremio TV mode only an AIOstreams selection continues past the bypass check.
        val selectedIsAio = host.isStremioTvMode && isAioStreamsSource(
            selected?.addonId,
            selected?.source,
            selected?.name,
            selected?.directUrl,
        )
        if (host.isIptvMode || (host.isStremioTvMode && !selectedIsAio) ||
            host.stremioSources.isEmpty() || payload.items.isEmpty()
        ) {
            // The reason follows the check order, so IPTV wins over Stremio TV, and "no_items" is
            // only reported when sources exist but the payload has no items.
            val bypassReason = when {
                host.isIptvMode -> "iptv"
                host.isStremioTvMode -> "stremio_tv"
                host.stremioSources.isEmpty() -> "no_sources"
                else -> "no_items"
            }
            startupLog("event=bypass reason=$bypassReason")
            return
        }
        // The remembered origin is the currently selected source; with try-next off, maxAttempts
        // is 1 whatever startupMaxAttempts holds.
        val cursor = StartupFailoverCursor(
            rememberedOriginIndex = host.currentStremioSourceIndex,
            maxAttempts = if (startupTryNextOnFailure) startupMaxAttempts else 1,
        )
        // If beginInitial yields no index, the method returns without storing a cursor, so later
        // failures and commits for this run are ignored.
        val firstIndex = cursor.beginInitial(host.stremioSources.size) ?: return
        startupFailoverCursor = cursor
        // Starting on a torrent under the PikPak resolver counts as that resolver's one torrent
        // attempt.
        startupPikPakTorrentAcquisitionAttempted =
            startupResolverProvider.equals("pikpak", ignoreCase = true) &&
                host.stremioSources.getOrNull(host.currentStremioSourceIndex)?.streamType == "torrent"
        host.sourceSwitchController.hideStremioSourceBadgeImmediately()
        val target = payload.items.getOrNull(host.currentIndex)
        startupLog(
            "event=begin sourceCount=${host.stremioSources.size} selectedIndex=${host.currentStremioSourceIndex} " +
                "tryNext=$startupTryNextOnFailure maxAttempts=${if (startupTryNextOnFailure) startupMaxAttempts else 1} " +
                "playlistResolver=${host.hasPlaylistResolver} targetSeason=${target?.season ?: "-"} " +
                "targetEpisode=${target?.episode ?: "-"}"
        )
        armStartupCandidate(firstIndex)
    }

    /**
     * Rejects the current startup candidate and either moves to the next eligible source, starts a
     * recovery fetch, or ends the activity when nothing is left. Calls with no cursor, after a
     * commit, or during another dispatch are ignored.
     */
    internal fun failStartupCandidate(reason: String) {
        val cursor = startupFailoverCursor
        if (cursor == null || cursor.committed || startupFailoverDispatching) return
        startupFailoverDispatching = true
        try {
        // A recovery trigger is not a playback source. Do not persist or broadcast it as one.
        if (reason != "recovery-results") {
            host.stremioSources.getOrNull(host.currentStremioSourceIndex)?.let {
                // The failing source's key is recorded with this reason; only the decoding-failure
                // and no-argument keys are later checked by the candidate filter.
                startupFailedReleases.add(it.failureKey(reason))
            }
            MainActivity.androidTvPlayerChannel?.invokeMethod(
                "startupSourceFailed",
                mapOf(
                    "sourcePersistenceSessionId" to host.sourcePersistenceSessionId,
                    "sourceIndex" to host.currentStremioSourceIndex,
                    "reason" to reason,
                ),
            )
        }
        // Pending timeout, commit-check and reprepare tasks are removed so none of them can act on
        // the candidate that is being replaced.
        startupFailoverTimeout?.let { host.progressHandler.removeCallbacks(it) }
        startupFailoverTimeout = null
        startupCommitCheck?.let { host.progressHandler.removeCallbacks(it) }
        startupCommitCheck = null
        pikPakGateReprepare?.let { host.progressHandler.removeCallbacks(it) }
        pikPakGateReprepare = null
        startupFailoverGeneration += 1
        // Bumping the resolution token marks in-flight resolutions for the old source as outdated.
        host.stremioResolutionToken += 1
        host.sourceSwitchController.cancelSourceSwitchWait()
        host.setResolvingState(false)
        host.player?.stop()
        // Skip missing and external-URL sources, releases that already failed, and further
        // torrents once PikPak has tried one.
        val nextIndex = cursor.nextIndex(host.stremioSources.size, startupRecoveryCandidateIndices) { candidateIndex ->
            val candidate = host.stremioSources.getOrNull(candidateIndex)
            if (candidate == null || candidate.streamType == "externalUrl") return@nextIndex false
            if (startupFailedReleases.contains(candidate.failureKey("player:ERROR_CODE_DECODING_FAILED"))) return@nextIndex false
            if (startupFailedReleases.contains(candidate.failureKey())) return@nextIndex false
            if (startupResolverProvider.equals("pikpak", ignoreCase = true) &&
                startupPikPakTorrentAcquisitionAttempted &&
                candidate.streamType == "torrent") return@nextIndex false
            true
        }
        if (nextIndex == null) {
            // Records whether the recovery path has been used up, from the saved-source,
            // produced-candidate and attempt counts.
            startupRecoveryConsumed = startupRecoveryIsConsumed(
                hasRemainingSavedSources = startupHasRemainingSavedSources,
                producedCandidates = startupRecoveryProducedCandidates,
                attempts = cursor.attempts,
                maxAttempts = if (startupTryNextOnFailure) startupMaxAttempts else 1,
            )
            // A single direct-stream source can still recover when series source tabs or movie
            // extra sources are enabled.
            val canRecoverDirectSeries = startupRecoveryAvailable &&
                host.stremioSources.size == 1 &&
                host.stremioSources.first().isDirectStream &&
                (host.seriesSourceTabs || host.movieMoreSources)
            // Recovery is fetched only with no saved sources left, try-next on, attempts under the
            // cap, and a recovery route. Example: maxAttempts 3, attempts 1, and a pending
            // recovery mode starts a fetch in that mode.
            if (!startupHasRemainingSavedSources && startupTryNextOnFailure &&
                cursor.attempts < startupMaxAttempts &&
                (canRecoverDirectSeries || startupRecoveryNextMode != null)
            ) {
                startupRecoveryAvailable = false
                startupRecoveryFetching = true
                // With no queued mode but a direct-series recovery, the fetch uses
                // "startup:begin".
                val mode = startupRecoveryNextMode ?: "startup:begin"
                startupRecoveryNextMode = null
                startupLog("event=recovery_fetch attempts=${cursor.attempts}")
                host.requestMoreTorrentSources(mode)
                // If the fetch is still running in the same mode after 30 s, it is failed so that
                // startup does not hang forever.
                host.progressHandler.postDelayed({
                    if (startupRecoveryFetching && host.moreSourcesLoadingMode == mode &&
                        !activity.isFinishing && !activity.isDestroyed
                    ) host.failMoreTorrentSources()
                }, 30_000L)
                return
            }
            // No candidate and no recovery: the cursor is dropped, so later callbacks are ignored,
            // and the activity closes after a toast.
            startupSourcesExhausted = true
            startupLog(
                "event=exhausted attempts=${cursor.attempts} ${startupSourceFields(host.currentStremioSourceIndex)} reason=$reason",
                warning = true,
            )
            startupFailoverCursor = null
            host.hideStatusPill()
            Toast.makeText(
                activity,
                if (startupRecoveryAvailable) "Saved source failed. Looking for another source…"
                else "No playable source could be started",
                Toast.LENGTH_LONG,
            ).show()
            activity.finish()
            return
        }
        // Moving onto a torrent under PikPak uses up that resolver's single torrent attempt.
        if (startupResolverProvider.equals("pikpak", ignoreCase = true) &&
            host.stremioSources.getOrNull(nextIndex)?.streamType == "torrent") {
            startupPikPakTorrentAcquisitionAttempted = true
        }
        startupLog(
            "event=candidate_result ok=false attempt=${cursor.attempts} ${startupSourceFields(host.currentStremioSourceIndex)} " +
                "reason=$reason elapsedMs=${startupCandidateElapsedMs()} nextIndex=$nextIndex",
            warning = true,
        )
        // The index changes before arming and selecting, so the badge, the browser and the source
        // switch all see the new candidate.
        host.currentStremioSourceIndex = nextIndex
        host.sourceSwitchController.updateStremioQualityBadge()
        host.sourceBrowser?.render()
        armStartupCandidate(nextIndex)
        host.stremioSources.getOrNull(nextIndex)?.let(host.sourceSwitchController::onStremioSourceSelected)
            // A missing source fails this candidate on the next loop pass.
            ?: host.progressHandler.post { failStartupCandidate("missing-source") }
        } finally {
            startupFailoverDispatching = false
        }
    }

    /**
     * Forwards a resolution failure only when it concerns the current source of an uncommitted
     * startup run; returns true when forwarded. Late failures for a source already left behind are
     * logged and ignored.
     */
    internal fun failStartupResolution(index: Int, reason: String): Boolean {
        val cursor = startupFailoverCursor
        if (cursor == null || cursor.committed || index != host.currentStremioSourceIndex) {
            startupLog("event=failure_ignored ${startupSourceFields(index)} reason=$reason currentIndex=${host.currentStremioSourceIndex} committed=${cursor?.committed}")
            return false
        }
        failStartupCandidate(reason)
        return true
    }

    /**
     * Starts a user-chosen source switch: snapshots the payload so it can be restored, then arms a
     * 12 s timeout. A still-pending manual candidate is first rejected without a toast.
     */
    fun beginManualSourceCandidate(sourceIndex: Int) {
        val sourcePayload = host.payload ?: return
        manualSourceRestoreInProgress = false
        if (manualSourceSwitchSnapshot != null) {
            failManualSourceCandidate("superseded", showToast = false)
        }
        val currentPosition = host.player?.currentPosition?.coerceAtLeast(0L) ?: 0L
        // The host's held resume position wins over the player position. Example: player at 95_000
        // with nothing held stores 95_000 as startPositionMs of the current item only.
        val restorePosition = host.heldResumePositionMs(currentPosition) ?: currentPosition
        // A new list is built because failure later clears and refills payload.items in place,
        // which a shared reference would empty too.
        val itemSnapshots = sourcePayload.items.mapIndexed { index, item ->
            if (index == host.currentIndex) item.copy(startPositionMs = restorePosition)
            else item
        }
        manualSourceSwitchSnapshot = ManualSourceSwitchSnapshot(
            sourceIndex = host.currentStremioSourceIndex,
            itemIndex = host.currentIndex,
            contentType = sourcePayload.contentType,
            items = itemSnapshots,
            nextEpisodeMap = sourcePayload.nextEpisodeMap,
            prevEpisodeMap = sourcePayload.prevEpisodeMap,
            collectionGroups = sourcePayload.collectionGroups,
            perItemImdbIds = sourcePayload.perItemImdbIds.toMap(),
            title = host.titleView.text?.toString(),
        )
        manualSourceSwitchIndex = sourceIndex
        // Until manualSourceMediaReplaced becomes true, the commit does nothing and the timeout
        // fails the switch on its first run.
        manualSourceMediaReplaced = false
        manualSourceCandidateUrl = null
        manualSourceFirstFrameAtElapsedMs = 0L
        manualSourceCandidateStartedElapsedMs = SystemClock.elapsedRealtime()
        manualSourceSwitchTimeout?.let(host.progressHandler::removeCallbacks)
        val timeout = object : Runnable {
            override fun run() {
                // A timeout left over from a superseded or finished switch does nothing.
                if (manualSourceSwitchSnapshot == null ||
                    manualSourceSwitchIndex != sourceIndex
                ) {
                    return
                }
                // Once the new media is in place, the deadline is extended in 3 s steps while the
                // watchdog allows it; otherwise the switch fails with "timeout".
                if (manualSourceMediaReplaced && startupWatchdogShouldExtend(
                        manualSourceCandidateStartedElapsedMs,
                    )
                ) {
                    startupLog(
                        "event=manual_watchdog_extend sourceIndex=$sourceIndex " +
                            "pikpak=${currentPlaybackItemIsPikPak()}",
                    )
                    host.progressHandler.postDelayed(this, 3_000L)
                } else {
                    failManualSourceCandidate("timeout")
                }
            }
        }
        manualSourceSwitchTimeout = timeout
        host.progressHandler.postDelayed(
            timeout,
            12_000L,
        )
        startupLog("event=manual_candidate_open ${startupSourceFields(sourceIndex)} timeoutMs=12000")
    }

    /**
     * Accepts the manual candidate once its media has replaced the previous item. AIOstreams
     * sources with an unknown duration are polled every 200 ms until one second after the first
     * poll before committing.
     */
    fun commitManualSourceCandidate() {
        val snapshot = manualSourceSwitchSnapshot ?: return
        val sourceIndex = manualSourceSwitchIndex ?: return
        if (!manualSourceMediaReplaced) {
            // Nothing to commit until the candidate media has replaced the previous item.
            return
        }
        val source = host.stremioSources.getOrNull(sourceIndex)
        // C.TIME_UNSET is negative, so an unset duration falls under the "<= 0" checks below.
        val exoDurationMs = host.player?.duration ?: C.TIME_UNSET
        if (isAioStreamsSource(source?.addonId, source?.source, source?.name, source?.directUrl) &&
            exoDurationMs <= 0L &&
            (manualSourceFirstFrameAtElapsedMs == 0L ||
                SystemClock.elapsedRealtime() - manualSourceFirstFrameAtElapsedMs < 1_000L)
        ) {
            // Example: the first poll at t=0 stores the mark; later polls at 200, 400 and so on
            // return early until at least 1_000 ms have passed, and then the commit goes ahead.
            if (manualSourceFirstFrameAtElapsedMs == 0L) {
                manualSourceFirstFrameAtElapsedMs = SystemClock.elapsedRealtime()
            }
            if (manualSourceCommitCheck == null) {
                val task = Runnable {
                    manualSourceCommitCheck = null
                    commitManualSourceCandidate()
                }
                manualSourceCommitCheck = task
                host.progressHandler.postDelayed(task, 200L)
            }
            return
        }
        // An AIOstreams error slate detected from the duration rejects the switch instead of
        // committing it.
        if (isAioStreamsErrorSlate(
                source?.addonId,
                source?.source,
                source?.name,
                source?.directUrl,
                exoDurationMs,
            )
        ) {
            failManualSourceCandidate("aiostreams-error-slate:$exoDurationMs")
            return
        }
        manualSourceSwitchTimeout?.let(host.progressHandler::removeCallbacks)
        manualSourceSwitchTimeout = null
        manualSourceCommitCheck?.let(host.progressHandler::removeCallbacks)
        manualSourceCommitCheck = null
        pikPakGateReprepare?.let(host.progressHandler::removeCallbacks)
        pikPakGateReprepare = null
        // The candidate URL, when one was recorded, is written into the current payload item so
        // later replays use the new source.
        val restoredUrl = manualSourceCandidateUrl
        host.payload?.items?.getOrNull(host.currentIndex)?.let { restored ->
            if (restoredUrl != null) {
                host.payload?.items?.set(host.currentIndex, restored.copy(url = restoredUrl))
            }
        }
        manualSourceSwitchSnapshot = null
        manualSourceSwitchIndex = null
        manualSourceMediaReplaced = false
        manualSourceCandidateUrl = null
        // Progress updates restart and the host is told which source index was validated.
        host.restartProgressUpdates()
        host.reportValidatedSourceCommit(sourceIndex)
        sourceSelectionLog("player_switch_committed", sourceIndex, previousIndex = snapshot.sourceIndex)
        host.showStatusPillTransient("✓ ${source?.displayTitle ?: "Source"}")
        startupLog(
            "event=manual_candidate_commit ${startupSourceFields(sourceIndex)} durationMs=$exoDurationMs " +
                "previousSourceIndex=${snapshot.sourceIndex}"
        )
    }

    /**
     * Rejects the pending manual candidate and puts back the snapshot's payload, indices and
     * title. Returns false when no manual switch is pending.
     */
    internal fun failManualSourceCandidate(reason: String, showToast: Boolean = true): Boolean {
        val snapshot = manualSourceSwitchSnapshot ?: return false
        val rejectedIndex = manualSourceSwitchIndex
        manualSourceSwitchTimeout?.let(host.progressHandler::removeCallbacks)
        manualSourceSwitchTimeout = null
        manualSourceCommitCheck?.let(host.progressHandler::removeCallbacks)
        manualSourceCommitCheck = null
        pikPakGateReprepare?.let(host.progressHandler::removeCallbacks)
        pikPakGateReprepare = null
        // Bumping the token marks any resolution still running for the rejected source as
        // outdated.
        host.stremioResolutionToken += 1
        host.sourceSwitchController.cancelSourceSwitchWait()
        host.setResolvingState(false)
        // Restore the payload contents from the snapshot.
        host.payload?.let { payload ->
            payload.items.clear()
            payload.items.addAll(snapshot.items)
            payload.contentType = snapshot.contentType
            payload.nextEpisodeMap = snapshot.nextEpisodeMap
            payload.prevEpisodeMap = snapshot.prevEpisodeMap
            payload.collectionGroups = snapshot.collectionGroups
            payload.perItemImdbIds.clear()
            payload.perItemImdbIds.putAll(snapshot.perItemImdbIds)
        }
        host.currentStremioSourceIndex = snapshot.sourceIndex
        // The item index is clamped to the restored list. Example: snapshot index 5 with 3 items
        // gives 2; an empty list gives 0.
        host.currentIndex = snapshot.itemIndex.coerceIn(0, (host.payload?.items?.lastIndex ?: 0).coerceAtLeast(0))
        snapshot.title?.let(host.titleView::setText)
        host.sourceSwitchController.updateStremioQualityBadge()
        host.sourceBrowser?.render()
        // Read before the fields are reset, because the reset clears it.
        val mediaReplaced = manualSourceMediaReplaced
        snapshot.let {
            manualSourceSwitchSnapshot = null
            manualSourceSwitchIndex = null
            manualSourceMediaReplaced = false
            manualSourceCandidateUrl = null
            // Once the candidate replaced the media, the restored item has to be played again.
            if (mediaReplaced && host.payload?.items?.isNotEmpty() == true) {
                // The restore flag stays set until the next manual candidate begins, so other code
                // can tell a restore replay from a fresh play.
                manualSourceRestoreInProgress = true
                host.player?.stop()
                host.rebuildPlaylistContent()
                host.playItem(host.currentIndex, true)
            }
        }
        // A superseded switch passes showToast false, so the pill is hidden instead of showing an
        // unavailable message.
        if (showToast) {
            host.showStatusPillTransient("This source is unavailable — choose another source")
        } else {
            host.hideStatusPill()
        }
        startupLog(
            "event=manual_candidate_reject ${startupSourceFields(rejectedIndex ?: -1)} reason=$reason " +
                "restoredSourceIndex=${snapshot.sourceIndex}",
            warning = true,
        )
        sourceSelectionLog(
            "player_switch_rejected",
            rejectedIndex ?: -1,
            previousIndex = snapshot.sourceIndex,
            reason = reason,
        )
        return true
    }

    /**
     * Ends the startup gate for the current candidate unless it still needs the AIOstreams
     * duration grace or turns out to be an error slate. Committing more than once does nothing.
     */
    fun commitStartupCandidate() {
        val cursor = startupFailoverCursor ?: return
        if (cursor.committed) return
        val selectedSource = host.stremioSources.getOrNull(host.currentStremioSourceIndex)
        val selectedIsAio = isAioStreamsSource(
            selectedSource?.addonId,
            selectedSource?.source,
            selectedSource?.name,
            selectedSource?.directUrl,
        )
        val exoDurationMs = host.player?.duration ?: C.TIME_UNSET
        if (selectedIsAio && exoDurationMs <= 0L &&
            (startupFirstFrameAtElapsedMs == 0L ||
                SystemClock.elapsedRealtime() - startupFirstFrameAtElapsedMs < 1_000L)
        ) {
            // AIOstreams sources with an unknown duration get a one-second grace before committing.
            if (startupFirstFrameAtElapsedMs == 0L) {
                // The grace is logged only once, when the timer starts, not on each 200 ms
                // recheck.
                startupFirstFrameAtElapsedMs = SystemClock.elapsedRealtime()
                startupLog(
                    "event=duration_grace ${startupSourceFields(host.currentStremioSourceIndex)} reason=aiostreams_duration_unknown"
                )
            }
            if (startupCommitCheck == null) {
                val task = Runnable {
                    startupCommitCheck = null
                    commitStartupCandidate()
                }
                startupCommitCheck = task
                host.progressHandler.postDelayed(task, 200L)
            }
            return
        }
        if (isAioStreamsErrorSlate(
                selectedSource?.addonId,
                selectedSource?.source,
                selectedSource?.name,
                selectedSource?.directUrl,
                exoDurationMs,
            )
        ) {
            // An error slate counts as a startup failure, so failover moves on to the next source.
            failStartupCandidate("aiostreams-error-slate:$exoDurationMs")
            return
        }
        // The cursor is committed before the cleanup, so failures arriving after this point are
        // ignored.
        cursor.commit()
        startupFailoverTimeout?.let { host.progressHandler.removeCallbacks(it) }
        startupFailoverTimeout = null
        startupCommitCheck?.let { host.progressHandler.removeCallbacks(it) }
        startupCommitCheck = null
        pikPakGateReprepare?.let { host.progressHandler.removeCallbacks(it) }
        pikPakGateReprepare = null
        // Bumps the generation captured by the armed timeout closure.
        startupFailoverGeneration += 1
        host.startupGateView.isVisible = false
        // Show the source badge again if the controls menu is open.
        if (host.controlsMenuVisible) host.sourceSwitchController.showStremioSourceBadge()
        host.hideStatusPill()
        host.restartProgressUpdates()
        host.reportValidatedSourceCommit(host.currentStremioSourceIndex)
        startupLog(
            "event=commit attempts=${cursor.attempts} ${startupSourceFields(host.currentStremioSourceIndex)} " +
                "elapsedMs=${startupCandidateElapsedMs()} durationMs=$exoDurationMs"
        )
    }

    /**
     * Looks up the source by its index property rather than by list position, unlike
     * startupSourceFields.
     */
    internal fun sourceSelectionLog(
        event: String,
        sourceIndex: Int,
        previousIndex: Int? = null,
        reason: String? = null,
    ) {
        val item = host.payload?.items?.getOrNull(host.currentIndex)
        val source = host.stremioSources.firstOrNull { it.index == sourceIndex }
        DiagnosticFileLog.record(
            category = "source_selection",
            event = event,
            message = "SourceSelect: event=$event player=exo index=$sourceIndex previous=$previousIndex " +
                "season=${item?.season} episode=${item?.episode} " +
                "transport=${source?.streamType} reason=$reason mediaServer=${source?.source?.startsWith("mediaserver:") == true}",
        )
    }

    /**
     * Records only when the current source's source string starts with "mediaserver:"; any other
     * source, or none, is skipped.
     */
    internal fun mediaServerPlaybackLog(event: String, errorCode: Int? = null, httpStatus: Int? = null) {
        val source = host.stremioSources.firstOrNull { it.index == host.currentStremioSourceIndex }
        if (source?.source?.startsWith("mediaserver:") != true) return
        DiagnosticFileLog.record(
            category = "media_server",
            event = event,
            message = "player=exo index=${host.currentStremioSourceIndex} errorCode=$errorCode httpStatus=$httpStatus",
        )
    }

    /**
     * Builds a log fragment with presence flags but not the addon or source values themselves. The
     * stream type is lowercased, characters outside a-z, 0-9, "_", "." and "-" become "_", and it
     * is cut to 32 characters. Example: "External URL" becomes "external_url"; a missing or blank
     * type becomes "-".
     */
    internal fun startupSourceFields(index: Int): String {
        val source = host.stremioSources.getOrNull(index)
        val routeType = source?.streamType
            ?.lowercase(Locale.US)
            ?.replace(Regex("[^a-z0-9_.-]"), "_")
            ?.take(32)
            ?.takeIf(String::isNotBlank)
            ?: "-"
        return "sourceIndex=$index type=$routeType addonPresent=${!source?.addonId.isNullOrBlank()} " +
            "sourcePresent=${!source?.source.isNullOrBlank()} " +
            "mediaServer=${source?.source?.startsWith("mediaserver:") == true}"
    }
}
