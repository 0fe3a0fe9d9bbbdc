/*
 * Turns Media3 player callbacks into decisions for the Android TV player activity. It holds no
 * state of its own and reads and writes the activity's fields and controllers instead.
 * Playback-state changes drive the buffering indicator, the resume seek, startup-candidate commits
 * and what follows an item's end: a sleep-timer stop, IPTV recovery, shuffle, the next playlist
 * item, the next episode or finishing. Player errors pass through an ordered cascade where the
 * first matching handler returns, from shuffle and manual-source retries through startup failover
 * and IPTV recovery, down to logging and decoder-failure reporting. Flags shared with the
 * activity, such as percentSeekApplied, the pending seek values and the startup failover cursor,
 * make each callback depend on what earlier callbacks already did.
 */
package com.drasaza.app.tv

import android.util.Log
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import com.drasaza.app.diagnostics.DiagnosticFileLog

/**
 * Holds only the activity reference, so every listener method acts by mutating the activity's
 * fields and controllers directly.
 */
class AndroidTvTorrentPlayerActivityPlaybackListenerClosure(private val activity: AndroidTvTorrentPlayerActivity) : Player.Listener {
    /**
     * Any branch below that returns early also skips the pause-button label refresh at the end of
     * this method.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        // A pending re-prepare takes over this state change; skip all handling.
        if (activity.nativeAudioRouting.reprepareIfPending(activity.player, activity.displayController.playbackSpeeds[activity.displayController.playbackSpeedIndex])) {
            return
        }
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                // Buffering start is logged at the player's position, or at 0 when there is no
                // player.
                activity.iptvTuneDiagnostics.onBufferingStart(activity.player?.currentPosition ?: 0L)
                // The indicator is shown only after a first READY, so initial loading never shows
                // it; this class sets hasEverBeenReady but never clears it.
                if (activity.hasEverBeenReady) {
                    activity.showBufferingIndicatorDebounced()
                }
            }
            Player.STATE_READY -> {
                // A shuffle attempt whose media has started no longer needs to be tracked.
                val pendingShuffle = activity.playbackStartController.pendingShufflePlayback
                if (pendingShuffle != null && pendingShuffle.mediaStarted) {
                    activity.playbackStartController.pendingShufflePlayback = null
                }
                activity.hasEverBeenReady = true
                activity.iptvTuneDiagnostics.onReady(activity.player?.currentPosition ?: 0L)
                if (activity.isIptvMode) {
                    activity.iptvTuneController.iptvLiveRecovery.onReady()
                    activity.iptvTuneController.trial.rearmIptvTwinTrialDeadline()
                }
                // Called on every READY; reportIptvStremioWinnerIfNeeded decides whether a report
                // is actually due.
                activity.iptvChannelStartController.reportIptvStremioWinnerIfNeeded()
                activity.hideBufferingIndicator()
                // Commit an uncommitted torrent startup candidate once it is ready,
                // except for PikPak items.
                val gateCursor = activity.startupGateController.startupFailoverCursor
                if (gateCursor != null && !gateCursor.committed) {
                    // A missing source entry yields null, and a null stream type is not equal to
                    // "torrent", so nothing is committed.
                    val sampled = activity.stremioSources.getOrNull(activity.currentStremioSourceIndex)
                    if (sampled?.streamType.equals("torrent") &&
                        !activity.startupGateController.currentPlaybackItemIsPikPak()
                    ) {
                        activity.startupGateController.commitStartupCandidate()
                    }
                }
                val duration = activity.player?.duration ?: 0L
                val payloadPct = activity.payload?.startAtPercent ?: 0.0
                // startAtPercent is a fraction of the duration, unlike the 0–100 Trakt percentages
                // below. NaN, non-positive values and an already applied seek fall to the resume
                // branch.
                if (payloadPct > 0.0 && !payloadPct.isNaN() && !activity.percentSeekApplied) {
                    // Apply the payload's start percentage once the duration is known.
                    if (duration > 0L) {
                        // Example: 0.25 of a 3,600,000 ms duration gives 900,000 ms, which lies in
                        // 1..<duration, so the hold is armed and the player seeks there. A
                        // fraction of 1.0 or more gives a target at or past the end, so no seek
                        // happens.
                        val target = (payloadPct * duration).toLong()
                        if (target in 1..<duration) {
                            activity.armResumeHold(target, duration)
                            activity.player?.seekTo(target)
                        }
                        // The flag is set even when the target was out of range, so the percentage
                        // is tried only once.
                        activity.percentSeekApplied = true
                        // Clear pending values so re-prepared players don't
                        // seek again on every transition.
                        activity.pendingSeekMs = 0L
                        activity.pendingItemTraktPercent = 0.0
                    }
                    // duration == 0 (not yet known): retried on the next STATE_READY.
                } else {
                    val payload = activity.payload
                    // Once a seek has been applied, the current item's Trakt percentage is
                    // ignored, so later READY transitions don't reuse it.
                    val itemTraktPercent = if (!activity.percentSeekApplied) payload?.items?.getOrNull(activity.currentIndex)?.traktProgressPercent ?: 0.0 else 0.0
                    // When the duration is 0, nothing is applied or cleared, so the pending values
                    // survive until a READY with a known duration.
                    if ((activity.pendingSeekMs > 0 || activity.pendingItemTraktPercent > 0 || itemTraktPercent > 0) && duration > 0) {
                        val currentPosition = activity.player?.currentPosition ?: 0L
                        val declineThreshold = (duration * 0.9).toLong()

                        // Targets are only valid past the first 2 s and before 90% of the duration.
                        val itemTarget = if (itemTraktPercent > 0 && itemTraktPercent < 100) {
                            (itemTraktPercent * duration / 100.0).toLong()
                        } else 0L
                        // Example: 40% of 2,700,000 ms is 1,080,000 ms, which is above 2,000 and
                        // below the 2,430,000 ms threshold, so it is valid. 95% gives 2,565,000 ms
                        // and is rejected.
                        val itemTraktValid = itemTarget > 2000 && itemTarget < declineThreshold

                        val traktTarget = if (activity.pendingItemTraktPercent > 0 && activity.pendingItemTraktPercent < 100) {
                            (activity.pendingItemTraktPercent * duration / 100.0).toLong()
                        } else 0L
                        val traktValid = traktTarget > 2000 && traktTarget < declineThreshold

                        // The local pending seek has no 2 s or 90% bounds; it only has to be
                        // positive and before the end.
                        val localTarget = if (activity.pendingSeekMs > 0 && activity.pendingSeekMs < duration) activity.pendingSeekMs else 0L

                        // Prefer the payload's Trakt progress, else the later of the pending Trakt and local targets.
                        val seekTarget = if (itemTraktValid) itemTarget else maxOf(if (traktValid) traktTarget else 0L, localTarget)

                        // Hold the resume position only while the player is still near the start.
                        if (seekTarget > 0 && currentPosition <= 15_000L) {
                            // When the position is past 5 s but at most 15 s, the hold is armed
                            // but the seek below is skipped.
                            activity.armResumeHold(seekTarget, duration)
                        }
                        // Only seek if the player hasn't reported progress yet (start of episode)
                        if (currentPosition <= 5000 && seekTarget > 0) {
                            activity.player?.seekTo(seekTarget)
                        }
                        // Marked applied and cleared even when no seek happened, for example when
                        // every target was invalid, so one set of pending values is used at most
                        // once.
                        activity.percentSeekApplied = true
                        // Clear pending values so re-prepared players don't seek again on every transition
                        activity.pendingSeekMs = 0L
                        activity.pendingItemTraktPercent = 0.0
                    }
                }
                // Start the loudness enhancer for night mode if it isn't running yet.
                if (activity.displayController.loudnessEnhancer == null && activity.displayController.nightModeIndex > 0) {
                    // Night mode is on when nightModeIndex is above 0. An existing enhancer is
                    // left alone here.
                    activity.displayController.initializeLoudnessEnhancer()
                }
                // Resync audio effects against the current audio session.
                activity.displayController.syncAudioEffectSession()
            }
            Player.STATE_ENDED -> {
                // Once all startup sources are exhausted, a Stremio TV end is ignored entirely,
                // including the indicator and label updates.
                if (activity.isStremioTvMode && activity.startupGateController.startupSourcesExhausted) return
                if (activity.isStremioTvMode) {
                    val cursor = activity.startupGateController.startupFailoverCursor
                    // An end before the startup candidate commits counts as that candidate
                    // failing, unless a manual source switch or restore is in flight. Those cases
                    // are handled further down.
                    if (cursor != null && !cursor.committed &&
                        activity.startupGateController.manualSourceSwitchSnapshot == null &&
                        !activity.startupGateController.manualSourceRestoreInProgress
                    ) {
                        activity.startupGateController.failStartupCandidate("ended-before-commit")
                        return
                    }
                }
                // Diagnostics get the last real position rather than the player's current
                // position.
                activity.iptvTuneDiagnostics.onPlaybackEnded(activity.lastRealPositionMs)
                activity.hideBufferingIndicator()
                if (activity.startupGateController.manualSourceRestoreInProgress) {
                    return // Restore of previous source is still in progress; don't disturb playback
                }
                if (activity.startupGateController.manualSourceSwitchSnapshot != null) {
                    // A manual source switch that ends before committing counts as a failed candidate.
                    activity.startupGateController.failManualSourceCandidate("ended-before-commit")
                    return
                }
                // A live IPTV channel that ends is handed to live recovery.
                val endedIptvChannel = if (activity.isIptvMode) activity.iptvChannels.getOrNull(activity.currentIptvIndex)
                    ?.takeIf { entry -> entry.isLive } else null
                if (endedIptvChannel != null) {
                    // This sleep check sits before live recovery so that a live channel's end can
                    // still stop playback. The same block appears again below for other items.
                    if (activity.sleepTimerController.sleepTimerMode == SleepTimerMode.END_OF_ITEM) {
                        activity.sleepTimerController.cancelSleepTimer()
                        activity.sleepStopLatched = true
                        activity.releaseScreenForSleep()
                        Toast.makeText(activity, "Sleep timer — stopping here", Toast.LENGTH_LONG).show()
                        return
                    }
                    activity.iptvTuneController.iptvLiveRecovery.onEnded()
                    return
                }
                // Ignore a STATE_ENDED reported well before the stable duration.
                val stable = activity.maxStableDurationMs
                // Example: with a stable duration of 3,000,000 ms the cutoff is 2,700,000 ms, so
                // an end reported at 1,200,000 ms is logged and ignored. When the stable duration
                // is 0, no check is made.
                if (stable > 0 && activity.lastRealPositionMs < (stable * 0.9).toLong()) {
                    android.util.Log.w("AndroidTvPlayer", "Ignoring spurious STATE_ENDED at ${activity.lastRealPositionMs}ms of stable ${stable}ms")
                    return
                }
                // Completion is recorded and progress sent before the sleep-timer check, so both
                // happen even when the sleep timer stops playback here.
                activity.recordPlaybackLifecycle("playback_completed")
                activity.progressReporter.sendProgress(true)
                if (activity.sleepTimerController.sleepTimerMode == SleepTimerMode.END_OF_ITEM) {
                    activity.sleepTimerController.cancelSleepTimer()
                    activity.sleepStopLatched = true
                    activity.releaseScreenForSleep()
                    Toast.makeText(activity, "Sleep timer — stopping here", Toast.LENGTH_LONG).show()
                    return
                }
                // In IPTV mode, continue with the next entry instead of finishing the activity.
                if (activity.isIptvMode) {
                    // When nextIptvEpisode returns null, IPTV mode stays on the ended entry
                    // without finishing the activity.
                    val nextEpisode = activity.iptvGuideController.navigator.nextIptvEpisode()
                    if (nextEpisode != null) {
                        activity.iptvGuideController.navigator.switchToIptvChannel(nextEpisode)
                    }
                    return
                }
                // Without a payload, nothing more happens after an end.
                val payload = activity.payload ?: return
                if (activity.continuousShuffleEnabled) {
                    // A true result from playShowShuffle means it took over. Otherwise a shuffle
                    // index is picked; when none is found, the normal playlist path below runs.
                    if (activity.playbackStartController.navigator.playShowShuffle(autoAdvance = true)) return
                    val nextIndex = activity.playbackStartController.navigator.pickShuffleIndex()
                    if (nextIndex != null) {
                        activity.controlsOverlayController.showNextOverlay(payload.items[nextIndex])
                        // The next-item overlay stays up for 1,500 ms, posted on progressHandler.
                        // Then the task hides it, marks the switch as automatic and plays the
                        // chosen index.
                        activity.progressHandler.postDelayed({
                            activity.controlsOverlayController.hideNextOverlay()
                            activity.isAutoAdvancing = true
                            activity.playbackStartController.playItem(nextIndex)
                        }, 1500)
                        return
                    }
                }
                // Used whether or not continuous shuffle is enabled, once shuffle finds nothing.
                val nextIndex = activity.playlistController.getNextPlayableIndex(activity.currentIndex)
                if (nextIndex != null) {
                    activity.controlsOverlayController.showNextOverlay(payload.items[nextIndex])
                    activity.progressHandler.postDelayed({
                        activity.controlsOverlayController.hideNextOverlay()
                        activity.isAutoAdvancing = true
                        activity.playbackStartController.playItem(nextIndex)
                    }, 1500)
                } else {
                    // No next playlist item: try the Stremio TV guide or the
                    // next episode before finishing.
                    if (activity.isStremioTvMode) {
                        val stremioChannels = activity.stremioTvGuideController.stremioTvChannels
                        // The guide advances only when some channel is marked current; otherwise
                        // the episode logic runs.
                        if (stremioChannels != null && stremioChannels.any { ch -> ch.isCurrent }) {
                            activity.stremioTvGuideController.requestStremioTvNext(true)
                            return
                        }
                    }
                    // Episode lookup needs both season and episode on the current item of a series
                    // payload.
                    val current = payload.items[activity.currentIndex]
                    if (payload.contentType == "series" && current.season != null && current.episode != null) {
                        val guideNext = activity.guideAdjacent(payload, current, +1)
                        if (guideNext != null && activity.hasPlaylistResolver) {
                            // A guide entry is used only when a playlist resolver exists;
                            // otherwise the adjacent-episode paths below run.
                            activity.sourceFetchController.requestEpisodeFetch(guideNext.season, guideNext.episode, true)
                            return
                        }
                        // Without a guide entry, let the resolver find the adjacent episode.
                        if (activity.hasPlaylistResolver) {
                            activity.sourceFetchController.requestAdjacentEpisodeFetch(
                                payload.imdbId, current.season, current.episode, true
                            )
                            return
                        }
                        // Without a playlist resolver, request the next episode via quick play.
                        payload.imdbId?.let { imdb -> requestQuickPlayNextEpisode(imdb, current.season, current.episode) }
                    }
                    activity.finish()
                }
            }
            Player.STATE_IDLE -> {
                // No-op
            }
        }
        // Reached only when the branch above did not return, so both STATE_IDLE and completed
        // branches refresh the label.
        activity.controlsOverlayController.updatePauseButtonLabel()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // The label is refreshed on every change, both play and pause.
        activity.controlsOverlayController.updatePauseButtonLabel()
        if (isPlaying) {
            // Keep the screen on while playing.
            activity.holdScreenForPlayback()
        }
        if (isPlaying) {
            // Only the start of playing is reported; stopping reports nothing here.
            activity.iptvChannelStartController.noteLiveChannelPlaying()
        }
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // Tell the speech tap that playback jumped.
        activity.speechTap?.notifyDiscontinuity(newPosition.positionMs)
        // A backward seek of more than 3 s releases the resume hold.
        if (reason == Player.DISCONTINUITY_REASON_SEEK &&
            oldPosition.positionMs - newPosition.positionMs > 3_000
        ) {
            // Example: a seek from 600,000 ms back to 590,000 ms moves 10,000 ms, more than 3,000,
            // so the hold is released. Forward seeks and other discontinuity reasons keep it.
            activity.releaseResumeHold()
        }
    }

    override fun onAudioSessionIdChanged(audioSessionId: Int) {
        // Effects are synced to every new session id, including 0.
        activity.displayController.syncAudioEffectSession(audioSessionId)
        // Rebuild the loudness enhancer on the new session while night mode is on.
        if (activity.displayController.nightModeIndex > 0 && audioSessionId != 0) {
            // The old enhancer is released before a new one is made, so only one stays attached.
            // Session id 0 skips the rebuild.
            activity.displayController.releaseLoudnessEnhancer()
            activity.displayController.initializeLoudnessEnhancer()
        }
    }

    override fun onEvents(player: Player, events: Player.Events) {
        // Nothing at all runs once the activity is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return
        // Sent for every event batch, before the track check.
        activity.progressReporter.sendPlaybackMaintenanceState()
        if (events.contains(Player.EVENT_TRACKS_CHANGED) ||
            events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) {
            // Once tracks are in place and the player is ready, subtitles can be selected.
            if (player.getPlaybackState() == Player.STATE_READY) {
                // Only readiness after a track change or a state change triggers subtitle
                // auto-selection.
                activity.subtitleTrackReadiness.onReady()
                activity.subtitleSourcesController.tryAutoSelectAddonSubtitle()
            }
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // The speech tap is reset on every transition, repeats included; only the enhancer release
        // is skipped for repeats.
        activity.speechTap?.reset()
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) return
        // A new item gets a fresh loudness enhancer.
        activity.displayController.releaseLoudnessEnhancer()
    }

    override fun onPlayerError(error: PlaybackException) {
        // Look for an HTTP response code in the cause chain, bounded to 8 levels.
        val responseCode = generateSequence(error as Throwable) { it.cause }
            .take(8)
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()
            ?.responseCode
        // Logged for every error before any handler runs.
        activity.startupGateController.mediaServerPlaybackLog("player_error", error.errorCode, responseCode)
        // A started shuffle attempt that the navigator can retry handles the error itself.
        val pendingShuffle = activity.playbackStartController.pendingShufflePlayback
        // PikPak items never take the shuffle path, and failShufflePlayback must also return true
        // for the error to stop here.
        if (pendingShuffle != null && pendingShuffle.mediaStarted &&
            !activity.startupGateController.currentPlaybackItemIsPikPak() &&
            activity.playbackStartController.navigator.failShufflePlayback()
        ) {
            return
        }
        if (!activity.isIptvMode && activity.startupGateController.manualSourceRestoreInProgress) {
            // The restore flag is cleared so a later error or end is not treated as a restore
            // still in progress.
            activity.startupGateController.manualSourceRestoreInProgress = false
            activity.statusPillController.showStatusPillTransient("Previous source could not be restored")
            return
        }
        // During a manual switch outside IPTV, nothing else handles the error. With replaced
        // PikPak media it is retried; otherwise it fails the candidate. If the player no longer
        // holds an error, it is dropped.
        if (!activity.isIptvMode && activity.startupGateController.manualSourceSwitchSnapshot != null) {
            if (activity.player?.playerError != null) {
                if (activity.startupGateController.manualSourceMediaReplaced && activity.startupGateController.currentPlaybackItemIsPikPak()) {
                    startupLog("event=manual_error_deferred reason=pikpak-retry player:${error.errorCodeName}")
                    activity.startupGateController.schedulePikPakGateReprepare()
                    return
                }
                activity.startupGateController.failManualSourceCandidate("player:${error.errorCodeName}")
                return
            }
            return
        } else if (!activity.isIptvMode) {
            // Outside IPTV, an uncommitted startup candidate absorbs every error here, so only
            // committed or absent cursors reach the generic handling below.
            val started = activity.startupGateController.startupFailoverCursor
            if (started != null && !started.committed) {
                // An uncommitted startup candidate fails only while the player still holds the error.
                if (activity.player?.playerError != null) {
                    if (activity.startupGateController.currentPlaybackItemIsPikPak()) {
                        startupLog("event=candidate_error_deferred reason=pikpak-retry player:${error.errorCodeName}")
                        activity.startupGateController.schedulePikPakGateReprepare()
                        return
                    }
                    activity.startupGateController.failStartupCandidate("player:${error.errorCodeName}")
                    return
                }
                return
            }
        }
        // From here on, errors come from IPTV mode or from non-IPTV playback with no manual switch
        // and no uncommitted startup candidate.
        activity.iptvTuneDiagnostics.onError(error)
        // Every IPTV recovery step below requires this. Without a held player error in IPTV mode,
        // only the logging and decoder report at the end run.
        val iptvFault = activity.isIptvMode && activity.player?.playerError != null
        if (iptvFault && activity.iptvStartOverActive) {
            // In start-over mode, an HLS retry comes first, but only when live recovery is
            // eligible.
            if (activity.iptvTuneController.iptvLiveRecoveryEligible() &&
                activity.iptvTuneController.retryIptvAsHlsIfUnrecognized(error)) {
                return
            }
            // A live channel leaves start-over: pending catch-up is cancelled. If recovery is
            // eligible, the controls are restyled and live playback restarts; otherwise the error
            // is dropped. Non-live entries fall through to the checks below.
            activity.iptvChannels.getOrNull(activity.currentIptvIndex)?.takeIf { it.isLive }?.let { entry ->
                activity.iptvStartOverController.cancelPendingIptvCatchupRequest()
                if (activity.iptvTuneController.iptvLiveRecoveryEligible()) {
                    activity.iptvStartOverActive = false
                    activity.iptvStartOverTimelineVisible = false
                    activity.controlsDockController.styler.updateIptvControlPresentation(entry)
                    activity.iptvChannelStartController.beginIptvPlayback(entry)
                    return
                }
                return
            }
        }
        // A failing twin trial is recognised when the current stream URL equals the trial URL.
        if (iptvFault && activity.iptvTuneController.trial.iptvTwinTrialUrl != null && activity.iptvTuneController.currentIptvStreamUrl == activity.iptvTuneController.trial.iptvTwinTrialUrl) {
            activity.iptvTuneController.trial.failIptvTwinTrial("error:${error.errorCodeName}")
            return
        }
        // Tried before the HLS retry, so an accepted twin is restored first when this returns
        // true.
        if (iptvFault && activity.iptvTuneController.trial.restoreAcceptedIptvTwinAfterAuth(error)) return
        if (iptvFault && activity.iptvTuneController.retryIptvAsHlsIfUnrecognized(error)) return
        // Behind-live-window: seek to default position (live edge) and reprepare
        if (iptvFault && activity.iptvTuneController.currentIptvStreamUrl != null &&
            error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            android.util.Log.w("AndroidTvPlayer", "Behind live window — rejoining live edge")
            activity.player?.seekToDefaultPosition()
            // After an error the player is idle, so prepare() is needed before play() can resume.
            activity.player?.prepare()
            activity.player?.play()
            return
        }
        // Move on to the next Stremio candidate for the IPTV channel if there is one.
        if (iptvFault && activity.iptvChannelStartController.tryNextIptvStremioCandidate()) {
            return
        }
        // Live recovery gets a classified error and returns whether it took over.
        if (iptvFault && activity.iptvTuneController.iptvLiveRecovery.onFatalError(classifyIptvError(error))) return
        android.util.Log.e("AndroidTvPlayer", "Player error: ${error.errorCodeName}")
        // Only the error code name is recorded.
        DiagnosticFileLog.record(
            "android_tv_player", "player_error",
            "code=${error.errorCodeName}", "error"
        )
        // Reached by every error that no earlier step handled.
        activity.reportDecoderFailure(error)
    }
}
