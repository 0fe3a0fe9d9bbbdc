/*
 * Moves playback between playlist items, guide episodes and shuffle picks for the TV player,
 * falling back from in-playlist indices to guide-adjacent or resolver fetches and finally a toast.
 * Two shuffle modes exist: a bag of playlist indices drawn without repeats, and a whole-show
 * shuffle that picks a ShuffleEpisode and either plays the matching item or requests an episode
 * fetch. Each whole-show attempt records the shuffle generation and the start controller's
 * mediaPreparationGeneration, and every callback rechecks both so that stale fetches, stream
 * lookups and watchdogs drop out once resetShuffle or a new navigation moves either counter. A
 * pending attempt is watched for 15 seconds and, on failure, restores the prior preparation and
 * runs the attempt's fallback.
 */
package com.drasaza.app.tv

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

internal class TvPlaybackNavigator(
  private val activity: AppCompatActivity,
  private val host: TvPlaybackStartController.Host,
  private val playbackStart: TvPlaybackStartController,
) {
  /**
   * Picks whole-show episodes; its memory is cleared in resetShuffle alongside shuffleBag.
   */
  private val showShuffle = ShowShuffle()
  /**
   * Remaining playlist indices for the current bag cycle; pickShuffleIndex draws from the end, so
   * each allowed index plays once per cycle.
   */
  internal val shuffleBag = mutableListOf<Int>()
  /**
   * Bumped by resetShuffle; attempts and queued retries carrying an older value are ignored.
   */
  private var showShuffleGeneration = 0
  /**
   * Lets a re-armed or newer watchdog cancel earlier posted watchdog checks.
   */
  private var shuffleWatchGeneration = 0
  /**
   * Generation and navigation of the single retry waiting for an in-flight episode fetch; both
   * null when nothing is queued.
   */
  private var queuedShuffleGeneration: Int? = null
  private var queuedShuffleNavigation: Int? = null

  /**
   * Requires a resolver, non-IPTV and non-Stremio-TV mode, a content type containing "series", and
   * either a custom episode list or guide episodes; a null payload yields false through the ==
   * true check.
   */
  fun canShuffleWholeShow(): Boolean = host.payload?.let { payload ->
    host.hasPlaylistResolver && !host.isIptvMode && !host.isStremioTvMode &&
      payload.contentType.contains("series", ignoreCase = true) && (host.customShuffleEpisodes != null || payload.guideEpisodes.isNotEmpty())
  } == true

  /**
   * Continuous shuffle tries the whole-show mode first, then the index bag; only when neither
   * applies does it step to the next playable index, Stremio TV next, the guide's next episode, an
   * adjacent-episode fetch, or a quick-play request that finishes this activity.
   */
  fun playNext() {
    if (host.continuousShuffleEnabled && playShowShuffle()) return
    if (host.continuousShuffleEnabled) {
      pickShuffleIndex()?.let { next -> host.isAutoAdvancing = true; playbackStart.playItem(next); return }
    }
    val nextIndex = host.playlistController.getNextPlayableIndex(host.currentIndex)
    if (nextIndex != null) { host.isAutoAdvancing = true; playbackStart.playItem(nextIndex); return }
    if (host.isStremioTvMode && host.stremioTvGuideController.stremioTvChannels?.any { it.isCurrent } == true) { host.stremioTvGuideController.requestStremioTvNext(); return }
    val payload = host.payload
    val current = payload?.items?.getOrNull(host.currentIndex)
    // Guide and adjacent lookups need a series item with both season and episode, so anything else
    // ends here.
    if (payload == null || current == null || payload.contentType != "series" || current.season == null || current.episode == null) {
      Toast.makeText(activity, "End of playlist", Toast.LENGTH_SHORT).show(); return
    }
    val next = host.guideAdjacent(payload, current, 1)
    if (next != null && host.hasPlaylistResolver) { host.sourceFetchController.requestEpisodeFetch(next.season, next.episode); return }
    if (host.hasPlaylistResolver) { host.sourceFetchController.requestAdjacentEpisodeFetch(payload.imdbId, current.season, current.episode); return }
    payload.imdbId?.let { requestQuickPlayNextEpisode(it, current.season, current.episode); activity.finish(); return }
    Toast.makeText(activity, "End of playlist", Toast.LENGTH_SHORT).show()
  }

  /**
   * Unlike playNext, this leaves isAutoAdvancing unchanged and needs the adjacent-episode resolver
   * before asking for the preceding episode.
   */
  fun playPrevious() {
    val payload = host.payload ?: return
    val previous = host.playlistController.getPrevPlayableIndex(host.currentIndex)
    if (previous != null) { playbackStart.playItem(previous); return }
    val current = payload.items.getOrNull(host.currentIndex)
    if (payload.contentType == "series" && host.hasPlaylistResolver) {
      host.guideAdjacent(payload, current, -1)?.let { host.sourceFetchController.requestEpisodeFetch(it.season, it.episode); return }
      if (host.hasAdjacentEpisodeResolver && current?.season != null && current.episode != null) { host.sourceFetchController.requestAdjacentEpisodeFetch(payload.imdbId, current.season, current.episode, direction = -1); return }
    }
    Toast.makeText(activity, "Beginning of playlist", Toast.LENGTH_SHORT).show()
  }

  /**
   * A whole-show shuffle takes priority; otherwise a bag index is played as a manual,
   * non-auto-advancing start.
   */
  fun playRandom() {
    if (playShowShuffle()) return
    val payload = host.payload ?: return
    if (payload.items.isEmpty()) { Toast.makeText(activity, "No items in playlist", Toast.LENGTH_SHORT).show(); return }
    pickShuffleIndex()?.let { next -> host.isAutoAdvancing = false; playbackStart.playItem(next) }
  }

  /**
   * Returns true whenever whole-show shuffle applies, even if nothing was picked or the work was
   * queued, so callers do not fall back to ordinary navigation; false only when this mode cannot
   * run.
   */
  fun playShowShuffle(attempted: Set<ShuffleEpisode> = emptySet(), autoAdvance: Boolean = false): Boolean {
    if (!canShuffleWholeShow()) return false
    if (host.sourceFetchController.episodeFetchInFlight) {
      // Queue a single retry for this generation until the running episode fetch finishes
      if (!autoAdvance && (queuedShuffleGeneration != showShuffleGeneration)) {
        val generation = showShuffleGeneration
        val navigation = playbackStart.mediaPreparationGeneration
        queuedShuffleGeneration = generation
        queuedShuffleNavigation = navigation
        host.progressHandler.postDelayed(Runnable { retryShuffleWhenIdle(generation, navigation, attempted, autoAdvance) }, 50L)
      }
      return true
    }
    val payload = host.payload ?: return false
    val current = payload.items.getOrNull(host.currentIndex)
    val currentEpisode = if (current?.season != null && current.episode != null) ShuffleEpisode(current.season, current.episode) else null
    // The elvis binds looser than the chain, so a custom episode list is used unfiltered and only
    // guide episodes pass the positive-number and eligibility filter.
    val candidates = host.customShuffleEpisodes ?: payload.guideEpisodes
      .filter { it.season > 0 && it.episode > 0 && it.shuffleEligible }
      .map { episode -> ShuffleEpisode(episode.season, episode.episode) }
    // Caps retries: after three failed episodes, for example S1E2, S2E5 and S3E1 in attempted, no
    // further pick is made and the status pill is shown.
    val picked = if (attempted.size < 3) showShuffle.pick(candidates, currentEpisode, attempted) else null
    if (picked == null) { host.statusPillController.showStatusPillTransient("No other playable episode found for shuffle"); return true }
    host.upNextController.hideUpNextCard()
    val generation = showShuffleGeneration
    val existingIndex = payload.items.indexOfFirst { it.season == picked.season && it.episode == picked.episode }
    // An episode absent from the payload items must be fetched before it can play.
    if (existingIndex < 0) { fetchTarget(generation, autoAdvance, picked, attempted); return true }
    val existing = payload.items[existingIndex]
    // If this item fails, the attempt falls back to fetching the same target through fetchTarget.
    val attempt = AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt(playbackStart.mediaPreparationGeneration, generation, autoAdvance, { fetchTarget(generation, autoAdvance, picked, attempted) })
    // A blank URL means the stream is resolved first; the watchdog is armed before the request so
    // a stalled lookup still fails after 15 seconds.
    if (existing.url.isNullOrBlank()) {
      watchShufflePlayback(attempt)
      requestStreamFromFlutter(existing, existingIndex) { streamUrl, callbackProvider ->
        if (!shuffleAttemptCurrent(attempt)) return@requestStreamFromFlutter
        if (streamUrl.isNullOrEmpty()) failShufflePlayback() else openPreparedShuffle(attempt, payload, existingIndex, autoAdvance, existing.copy(url = streamUrl, provider = callbackProvider ?: existing.provider))
      }
    } else openPreparedShuffle(attempt, payload, existingIndex, autoAdvance, existing)
    return true
  }

  /**
   * Example: allowed [0,1,2,3] with current 1 and an empty bag refills it with a shuffle of
   * [0,2,3] and pops the last; indices no longer allowed or equal to the current one are pruned
   * before each draw.
   */
  fun pickShuffleIndex(): Int? {
    val allowed = getShuffleEligibleIndices().distinct()
    if (allowed.isEmpty()) return null
    // A single allowed index is returned even if it is the current one.
    if (allowed.size == 1) return allowed.first()
    val allowedSet = allowed.toSet()
    shuffleBag.removeAll { it !in allowedSet || it == host.currentIndex }
    if (shuffleBag.isEmpty()) shuffleBag.addAll(allowed.filter { it != host.currentIndex }.shuffled())
    return if (shuffleBag.isEmpty()) null else shuffleBag.removeAt(shuffleBag.lastIndex)
  }

  /**
   * Restores any pending preparation before dropping it, then bumps the generation so every
   * outstanding attempt, watchdog fallback and queued retry becomes stale.
   */
  fun resetShuffle() { playbackStart.pendingShufflePlayback?.let { restoreShufflePreparation(it) }; playbackStart.pendingShufflePlayback = null; shuffleBag.clear(); showShuffle.clear(); showShuffleGeneration++; queuedShuffleGeneration = null }

  internal fun showRandomPlaybackDialog() {
    val payload = host.payload
    if (payload == null || payload.items.isEmpty()) { Toast.makeText(activity, "No items in playlist", Toast.LENGTH_SHORT).show(); return }
    // Item 0 plays once, item 1 toggles continuous shuffle; onShuffleDialogChoice relies on this
    // order.
    AlertDialog.Builder(activity).setTitle("Shuffle Playback")
      .setItems(arrayOf("Play Random Once", if (host.continuousShuffleEnabled) "Turn Off Continuous Shuffle" else "Shuffle Continuously")) { _, which -> onShuffleDialogChoice(which) }.show()
  }

  /**
   * Returns false when no attempt is pending; the currency check runs before finished is set
   * because shuffleAttemptCurrent needs finished to be false, and the fallback is posted and then
   * rechecked for ownership when it runs.
   */
  fun failShufflePlayback(): Boolean {
    val attempt = playbackStart.pendingShufflePlayback ?: return false
    playbackStart.pendingShufflePlayback = null
    restoreShufflePreparation(attempt)
    val current = shuffleAttemptCurrent(attempt)
    attempt.finished = true
    if (current) host.progressHandler.post { if (shuffleAttemptOwned(attempt)) attempt.onUnavailable() }
    return true
  }

  internal fun updateCatalogEpisodeControls() {
    if (host.isIptvMode) return
    val payload = host.payload
    val current = payload?.items?.getOrNull(host.currentIndex)
    // Show the previous button when an earlier item, guide episode or adjacent episode can be reached
    val canGoPrevious = payload != null && payload.contentType == "series" && !host.isStremioTvMode &&
      (host.playlistController.getPrevPlayableIndex(host.currentIndex) != null ||
        (host.hasPlaylistResolver && (host.guideAdjacent(payload, current, -1) != null ||
          (host.hasAdjacentEpisodeResolver && ((current?.season ?: 0) > 1 || (current?.episode ?: 0) > 1)))))
    host.controlsDockController.iptvPrevButton?.visibility = if (canGoPrevious) View.VISIBLE else View.GONE
  }

  fun shuffleAttemptCurrent(attempt: AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt): Boolean = !attempt.finished && shuffleAttemptOwned(attempt)

  /**
   * True while a queued shuffle retry still matches both counters, signalling that a finishing
   * episode fetch should yield to it.
   */
  fun yieldEpisodeFetchToQueuedShuffle(): Boolean = queuedShuffleGeneration == showShuffleGeneration && queuedShuffleNavigation == playbackStart.mediaPreparationGeneration && !activity.isFinishing && !activity.isDestroyed

  /**
   * Series mode keeps items with season and episode; collection mode uses the group whose name
   * contains "Main" (any case) or else the first group, limited to valid indices; otherwise every
   * index is eligible.
   */
  private fun getShuffleEligibleIndices(): List<Int> {
    val payload = host.payload ?: return emptyList()
    if (payload.items.isEmpty()) return emptyList()
    if (host.playlistController.playlistMode == PlaylistMode.SERIES) {
      val seriesIndices = payload.items.mapIndexedNotNull { index, item -> if (item.season != null && item.episode != null) index else null }
      if (seriesIndices.isNotEmpty()) return seriesIndices
    }
    if (host.playlistController.playlistMode == PlaylistMode.COLLECTION) {
      val groups = host.playlistController.movieGroups
      val mainGroup = groups?.groups?.firstOrNull { it.name.contains("Main", true) } ?: groups?.groups?.firstOrNull()
      val mainIndices = mainGroup?.fileIndices?.filter { it in payload.items.indices }.orEmpty()
      if (mainIndices.isNotEmpty()) return mainIndices
    }
    return payload.items.indices.toList()
  }

  /**
   * The attempt's fallback retries whole-show shuffle with this target added to attempted, so
   * repeated failures reach the three-attempt cap.
   */
  private fun fetchTarget(generation: Int, autoAdvance: Boolean, target: ShuffleEpisode, attempted: Set<ShuffleEpisode>) {
    val attempt = AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt(playbackStart.mediaPreparationGeneration, generation, autoAdvance, {
      playShowShuffle(attempted + target, autoAdvance)
    })
    if (!shuffleAttemptCurrent(attempt)) return
    host.sourceFetchController.requestEpisodeFetch(target.season, target.episode, autoAdvance, true, attempt,
      { if (shuffleAttemptCurrent(attempt)) attempt.onUnavailable() },
      { shuffleAttemptCurrent(attempt) })
  }

  /**
   * Ownership ends when the activity closes, the shuffle generation or navigation changes, or an
   * auto-advance attempt meets a latched sleep stop.
   */
  private fun shuffleAttemptOwned(attempt: AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt): Boolean =
    !activity.isFinishing && !activity.isDestroyed && attempt.generation == showShuffleGeneration &&
      attempt.navigation == playbackStart.mediaPreparationGeneration && (!attempt.autoAdvance || !host.sleepStopLatched)

  private fun openPreparedShuffle(attempt: AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt, payload: PlaybackPayload, index: Int, autoAdvance: Boolean, item: PlaybackItem) {
    if (!shuffleAttemptCurrent(attempt)) return
    // Writes the resolved URL and provider back into the payload before playing that index.
    payload.items[index] = item
    host.isAutoAdvancing = autoAdvance
    playbackStart.playItem(index, shuffleAttempt = attempt)
  }

  /**
   * Each call supersedes earlier watchdogs; after 15 seconds the attempt fails unless media
   * started on a PikPak item still retrying, in which case the watchdog re-arms.
   */
  fun watchShufflePlayback(attempt: AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt) {
    val generation = ++shuffleWatchGeneration
    playbackStart.pendingShufflePlayback = attempt
    host.progressHandler.postDelayed({
      if (playbackStart.pendingShufflePlayback !== attempt || generation != shuffleWatchGeneration) return@postDelayed
      if (attempt.mediaStarted && host.startupGateController.currentPlaybackItemIsPikPak() && host.pikPakRetryController.isPikPakRetrying && shuffleAttemptCurrent(attempt)) watchShufflePlayback(attempt) else failShufflePlayback()
    }, 15_000L)
  }

  fun restoreShufflePreparation(attempt: AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt) {
    // Restores only if nothing started playing and no newer navigation has prepared media.
    if (!attempt.mediaStarted && attempt.navigation == playbackStart.mediaPreparationGeneration) attempt.restorePreparation?.invoke()
  }

  /**
   * Polls every 50 ms while a fetch is in flight; a stale generation, changed navigation or
   * closing activity drops the retry and clears its queue marker.
   */
  private fun retryShuffleWhenIdle(generation: Int, navigation: Int, attempted: Set<ShuffleEpisode>, autoAdvance: Boolean) {
    if (generation != showShuffleGeneration || navigation != playbackStart.mediaPreparationGeneration || activity.isFinishing || activity.isDestroyed) { clearQueuedShuffle(generation); return }
    if (host.sourceFetchController.episodeFetchInFlight) {
      host.progressHandler.postDelayed(Runnable { retryShuffleWhenIdle(generation, navigation, attempted, autoAdvance) }, 50L)
      return
    }
    clearQueuedShuffle(generation)
    playShowShuffle(attempted, autoAdvance)
  }

  /**
   * Clears the marker only if it belongs to this generation, so a newer queued retry survives.
   */
  private fun clearQueuedShuffle(generation: Int) { if (queuedShuffleGeneration == generation) { queuedShuffleGeneration = null; queuedShuffleNavigation = null } }

  private fun onShuffleDialogChoice(which: Int) {
    when (which) {
      // Playing once turns continuous shuffle off and resets so the pick starts from a fresh bag.
      0 -> { host.continuousShuffleEnabled = false; resetShuffle(); playRandom() }
      1 -> if (host.continuousShuffleEnabled) { host.continuousShuffleEnabled = false; resetShuffle(); Toast.makeText(activity, "Continuous shuffle off", Toast.LENGTH_SHORT).show() }
      else { host.continuousShuffleEnabled = true; resetShuffle(); Toast.makeText(activity, "Continuous shuffle on", Toast.LENGTH_SHORT).show(); playRandom() }
    }
  }
}
