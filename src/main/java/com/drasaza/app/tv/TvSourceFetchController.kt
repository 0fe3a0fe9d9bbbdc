/*
 * Sends Flutter method-channel requests for episode and torrent source lists, then applies each
 * result to state owned by the Host on the UI thread. The Host interface exposes that state: the
 * source list and current index, the fetched flags, the loading mode, the resolution token and the
 * per-addon fetch state, along with the controllers that must re-render after each change. The two
 * episode fetches share the episodeFetchInFlight latch and both increment stremioResolutionToken,
 * so a callback that finds the token changed drops its result. adoptSourceList is the shared step
 * that replaces the list for the adjacent-episode and addon paths, while the more-sources path
 * fills the list itself and may hand off to the startup gate's recovery flow.
 */
package com.drasaza.app.tv

import android.os.Handler
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.drasaza.app.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

// Owns the channel fetch requests for sources and episodes together with
// their apply/fail handlers.
class TvSourceFetchController(
    private val activity: AppCompatActivity,
    private val host: Host
) {
    /**
     * Supplies the state this controller reads and mutates, plus the render and playback hooks it
     * calls after a result is applied.
     */
    interface Host {
        val payload: PlaybackPayload?
        val currentIndex: Int
        val progressHandler: Handler
        val sourceAddons: List<AndroidTvTorrentPlayerActivity.TvSourceAddon>
        val stremioSources: MutableList<StremioSource>
        /**
         * Every path that replaces stremioSources clamps this index into the new list's range.
         */
        var currentStremioSourceIndex: Int
        var movieSourcesFetched: Boolean
        var seriesPacksFetched: Boolean
        var seriesEpisodesFetched: Boolean
        var isAutoAdvancing: Boolean
        /**
         * Set to the requested mode while a more-sources request is pending and null otherwise, so
         * it also works as that request's latch.
         */
        var moreSourcesLoadingMode: String?
        var stremioResolutionToken: Int
        /**
         * Keyed by addon group id, with the values "fetching", "fetched" or "failed" written by
         * the addon probe path.
         */
        val addonFetchState: MutableMap<String, String>
        /**
         * Group ids whose follow-up packs probe has not yet answered.
         */
        val addonPackProbing: MutableSet<String>
        val startupGateController: TvStartupGateController
        val sourceSwitchController: TvSourceSwitchController
        val unifiedMenu: UnifiedMenuController?
        val sourceBrowser: TvSourceBrowserController?
        fun showStatusPillTransient(text: String)
        fun guideAdjacent(
            payload: PlaybackPayload, item: PlaybackItem, currentIndex: Int, forward: Boolean
        ): SeasonEpisode?
        fun yieldEpisodeFetchToQueuedShuffle(): Boolean
        fun watchShufflePlayback(attempt: AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt)
    }

    // Latch shared by the episode fetch requests: while set, further
    // episode fetches are ignored.
    internal var episodeFetchInFlight = false

    /**
     * The sign of direction chooses both the label and the guide lookup: for example, direction -1
     * gives "previous" and forward = false, while 0 or 1 gives "next" and forward = true.
     */
    internal fun requestAdjacentEpisodeFetch(
        imdbId: String?,
        currentSeason: Int,
        currentEpisode: Int,
        autoAdvance: Boolean = false,
        direction: Int = 1
    ) {
        // This latch is shared with requestEpisodeFetch, so either fetch blocks the other until
        // its callback runs.
        if (episodeFetchInFlight) return

        val channel = MainActivity.androidTvPlayerChannel
        if (channel == null) {
            host.showStatusPillTransient("Couldn't fetch next episode")
            return
        }

        // Every callback clears the latch before the stale check, so a superseded request still
        // unblocks later fetches.
        episodeFetchInFlight = true
        // Any later increment of the shared token, from here or elsewhere, makes this request's
        // callbacks discard their result.
        host.stremioResolutionToken++
        val fetchToken = host.stremioResolutionToken
        val directionLabel = if (direction < 0) "previous" else "next"
        host.showStatusPillTransient("Finding $directionLabel episode…")

        val args = hashMapOf<String, Any?>(
            "currentSeason" to currentSeason,
            "currentEpisode" to currentEpisode,
            "direction" to direction
        )
        // The imdbId key is left out entirely rather than sent as null.
        if (imdbId != null) args["imdbId"] = imdbId

        channel.invokeMethod("requestEpisodeFetch", args, object : MethodChannel.Result {
            override fun success(result: Any?) {
                activity.runOnUiThread {
                    episodeFetchInFlight = false
                    if (host.stremioResolutionToken != fetchToken) return@runOnUiThread
                    val map = result as? Map<*, *>
                    // A null result, a missing key and an empty list all count as failure, even if
                    // "items" is present.
                    val hasSources = (map?.get("stremioSources") as? List<*>)?.isNotEmpty() == true
                    if (!hasSources) {
                        if (autoAdvance) host.isAutoAdvancing = false
                        host.showStatusPillTransient("Couldn't fetch $directionLabel episode")
                        return@runOnUiThread
                    }

                    if (autoAdvance) {
                        host.isAutoAdvancing = false
                    }
                    // If the payload or current item is gone, the result is dropped quietly;
                    // isAutoAdvancing has already been cleared above.
                    val payload = host.payload ?: return@runOnUiThread
                    val currentItem = payload.items?.getOrNull(host.currentIndex) ?: return@runOnUiThread
                    // The guide's adjacent season and episode take precedence over the first
                    // returned item when choosing where to switch.
                    val target = host.guideAdjacent(
                        payload,
                        currentItem,
                        host.currentIndex,
                        direction >= 0
                    )
                    // Replaces the source list and clamps the current index before the playlist
                    // switch reads currentStremioSourceIndex.
                    adoptSourceList(map as? Map<String, Any?>)
                    (map?.get("items") as? List<*>)?.takeIf { it.isNotEmpty() }?.let {
                        val first = it.first() as? Map<*, *>
                        // Example: with target null and a first item of {"season": 2, "episode":
                        // 5}, the switch receives 2 and 5; numbers arrive as Number, hence
                        // toInt().
                        host.sourceSwitchController.applier.switchToSourcePlaylist(
                            host.currentStremioSourceIndex, it, target?.season ?: (first?.get("season") as? Number)?.toInt(),
                            target?.episode ?: (first?.get("episode") as? Number)?.toInt(), autoAdvance,
                        )
                    }
                }
            }

            // Error and notImplemented behave the same: unlatch, check the token, stop
            // auto-advance and show the failure pill.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                activity.runOnUiThread {
                    episodeFetchInFlight = false
                    if (host.stremioResolutionToken != fetchToken) return@runOnUiThread
                    if (autoAdvance) host.isAutoAdvancing = false
                    host.showStatusPillTransient("Couldn't fetch $directionLabel episode")
                }
            }

            // Identical to error above.
            override fun notImplemented() {
                activity.runOnUiThread {
                    episodeFetchInFlight = false
                    if (host.stremioResolutionToken != fetchToken) return@runOnUiThread
                    if (autoAdvance) host.isAutoAdvancing = false
                    host.showStatusPillTransient("Couldn't fetch $directionLabel episode")
                }
            }
        })
    }

    // Manual S/E fetch: shares the in-flight latch and the token check with
    // requestAdjacentEpisodeFetch.
    internal fun requestEpisodeFetch(
        season: Int,
        episode: Int,
        restart: Boolean = false,
        autoPlay: Boolean = restart,
        shuffleAttempt: AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt? = null,
        onShuffleFailure: (() -> Unit)? = null,
        isCurrent: (() -> Boolean)? = null,
        onFetchFailure: (() -> Unit)? = null
    ) {
        // An adjacent fetch in flight also blocks this call, and the request is dropped without
        // any feedback.
        if (episodeFetchInFlight) return
        // Example: season 3, episode 7 gives "S03E07"; the width is a minimum, so season 123 gives
        // "S123E07". Locale.US keeps the digits ASCII.
        val label = String.format(Locale.US, "S%02dE%02d", season, episode)
        val channel = MainActivity.androidTvPlayerChannel
        if (channel == null) {
            host.showStatusPillTransient("Couldn't fetch $label")
            return
        }

        episodeFetchInFlight = true
        host.stremioResolutionToken++
        val fetchToken = host.stremioResolutionToken
        host.showStatusPillTransient("Fetching $label…")

        channel.invokeMethod(
            "requestEpisodeFetch",
            hashMapOf("season" to season, "episode" to episode),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    activity.runOnUiThread {
                        episodeFetchInFlight = false
                        if (host.stremioResolutionToken != fetchToken) return@runOnUiThread
                        // A caller that is no longer current gets neither a failure callback nor a
                        // pill.
                        if (isCurrent?.invoke() == false) return@runOnUiThread
                        @Suppress("UNCHECKED_CAST")
                        val map = result as? Map<String, Any?>
                        // Non-map entries are filtered before indexing here, so [x, mapA] gives
                        // mapA index 0, whereas adoptSourceList would give it index 1.
                        val sources = map?.get("stremioSources")
                            .let { it as? List<*> }
                            ?.filterIsInstance<Map<String, Any?>>()
                            ?.mapIndexed { index, source -> StremioSource.fromMap(source, index) }
                            ?.takeIf { it.isNotEmpty() }
                        // Exactly one failure callback runs: onShuffleFailure when a shuffle
                        // attempt was passed, otherwise onFetchFailure.
                        if (sources == null || host.payload == null) {
                            if (shuffleAttempt != null) onShuffleFailure?.invoke() else onFetchFailure?.invoke()
                            host.showStatusPillTransient("Couldn't fetch $label")
                            return@runOnUiThread
                        }
                        host.stremioSources.clear()
                        host.stremioSources.addAll(sources)
                        // The result's selectedSourceIndex replaces the current index instead of
                        // keeping it. Example: 5 with three sources gives 2, and a missing value
                        // gives 0.
                        host.currentStremioSourceIndex = map?.get("selectedSourceIndex")
                            .let { it as? Number }
                            ?.toInt()
                            ?.coerceIn(0, sources.lastIndex)
                            ?: 0
                        host.sourceSwitchController.updateStremioQualityBadge()
                        // Shuffle watching starts before the playlist switch, which also receives
                        // the same attempt.
                        if (shuffleAttempt != null) {
                            host.watchShufflePlayback(shuffleAttempt)
                        }
                        // autoPlay defaults to restart, so a restarting fetch clears auto-advance
                        // unless the caller overrides it.
                        if (autoPlay) {
                            host.isAutoAdvancing = false
                        }
                        host.unifiedMenu?.render()
                        host.sourceBrowser?.render()
                        host.showStatusPillTransient("$label fetched")
                        (map?.get("items") as? List<*>)?.takeIf { it.isNotEmpty() }?.let {
                            // Uses the requested season and episode, not values taken from the
                            // returned items.
                            host.sourceSwitchController.applier.switchToSourcePlaylist(
                                host.currentStremioSourceIndex, it, season, episode, autoPlay, pendingShufflePlaybackAttempt = shuffleAttempt,
                            )
                        }
                    }
                }

                // Error and notImplemented share this path: the same single failure callback and
                // pill, after the token check.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    activity.runOnUiThread {
                        episodeFetchInFlight = false
                        if (host.stremioResolutionToken != fetchToken) return@runOnUiThread
                        val message = "Couldn't fetch $label"
                        if (shuffleAttempt != null) onShuffleFailure?.invoke() else onFetchFailure?.invoke()
                        host.showStatusPillTransient(message)
                    }
                }

                // Same as error above.
                override fun notImplemented() {
                    activity.runOnUiThread {
                        episodeFetchInFlight = false
                        if (host.stremioResolutionToken != fetchToken) return@runOnUiThread
                        val message = "Couldn't fetch $label"
                        if (shuffleAttempt != null) onShuffleFailure?.invoke() else onFetchFailure?.invoke()
                        host.showStatusPillTransient(message)
                    }
                }
            }
        )
    }

    /**
     * Sends every addon whose sourceKey equals groupId in one request. There is no token check, so
     * a late result is still applied to whatever item is current.
     */
    internal fun requestAddonTorrentSources(groupId: String) {
        val addonIds = host.sourceAddons
            .filter { it.sourceKey == groupId }
            .map { it.id }
        if (addonIds.isEmpty()) return
        // A probe is already in flight for this addon — ignore repeated requests.
        if (host.addonFetchState[groupId] == "fetching") return
        val channel = MainActivity.androidTvPlayerChannel
        if (channel == null) {
            host.sourceBrowser?.showError("Couldn't fetch — try again")
            return
        }
        // Marked before rendering so the browser can show this group as loading.
        host.addonFetchState[groupId] = "fetching"
        host.sourceBrowser?.render()
        // Scope the probe to the current item's season and episode.
        val item = host.payload?.items?.getOrNull(host.currentIndex)
        // Both values are null when there is no current item, and are sent as null.
        val episodeSeason = item?.season
        val episodeNumber = item?.episode
        channel.invokeMethod(
            "requestAddonTorrentSources",
            hashMapOf(
                "addonIds" to addonIds,
                "mode" to "episodes",
                "season" to episodeSeason,
                "episode" to episodeNumber
            ),
            object : MethodChannel.Result {
                // Passes the season captured at request time, not the current item's season when
                // the reply arrives.
                override fun success(result: Any?) {
                    activity.runOnUiThread {
                        @Suppress("UNCHECKED_CAST")
                        applyAddonEpisodeSources(groupId, result as? Map<String, Any?>, item?.season)
                    }
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    activity.runOnUiThread { failAddonFetch(groupId) }
                }

                override fun notImplemented() {
                    activity.runOnUiThread { failAddonFetch(groupId) }
                }
            }
        )
    }

    /**
     * Runs the second stage of an addon probe: it adopts the episode sources, then optionally
     * probes packs for the same group.
     */
    private fun applyAddonEpisodeSources(
        groupId: String,
        map: Map<String, Any?>?,
        expectedSeason: Int?
    ) {
        // A non-map or null reply marks the group "failed".
        if (map == null) { failAddonFetch(groupId); return }
        // Marked "fetched" even if the list turns out empty, because adoptSourceList leaves the
        // old list untouched in that case.
        host.addonFetchState[groupId] = "fetched"
        adoptSourceList(map)
        // Chain a packs probe for the addons the result lists under packAddonIds.
        val packAddonIds = (map["packAddonIds"] as? List<*>)?.filterIsInstance<String>()
            .orEmpty()
        // With no pack addons listed, the probe ends here.
        if (packAddonIds.isEmpty()) {
            host.sourceBrowser?.render()
            return
        }
        // Added before rendering so the browser can show the group's pack probe as pending.
        host.addonPackProbing.add(groupId)
        host.sourceBrowser?.render()
        val channel = MainActivity.androidTvPlayerChannel
        // Undoes the probing mark so the group is not left pending forever.
        if (channel == null) {
            host.addonPackProbing.remove(groupId)
            host.sourceBrowser?.render()
            return
        }
        channel.invokeMethod(
            "requestAddonTorrentSources",
            hashMapOf("addonIds" to packAddonIds, "mode" to "packs", "season" to expectedSeason),
            object : MethodChannel.Result {
                // A non-empty packs list replaces the whole source list rather than being merged,
                // since adoptSourceList clears it first.
                override fun success(result: Any?) {
                    activity.runOnUiThread {
                        host.addonPackProbing.remove(groupId)
                        @Suppress("UNCHECKED_CAST")
                        adoptSourceList(result as? Map<String, Any?>)
                        host.sourceBrowser?.render()
                    }
                }

                // A failed packs probe only clears the probing mark; addonFetchState stays
                // "fetched".
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    activity.runOnUiThread {
                        host.addonPackProbing.remove(groupId)
                        host.sourceBrowser?.render()
                    }
                }

                override fun notImplemented() {
                    activity.runOnUiThread {
                        host.addonPackProbing.remove(groupId)
                        host.sourceBrowser?.render()
                    }
                }
            }
        )
    }

    /**
     * Records the group as failed so the browser can show it on the next render.
     */
    private fun failAddonFetch(groupId: String) {
        host.addonFetchState[groupId] = "failed"
        host.sourceBrowser?.render()
    }

    // Replace the active source list from a channel result map and clamp the
    // current source index; never starts playback.
    private fun adoptSourceList(map: Map<String, Any?>?) {
        // The toast depends only on this flag, which must be Boolean true, and appears even if no
        // list follows.
        if (map?.get("preferredSourceMissing") == true) {
            Toast.makeText(
                activity,
                "Your previous source is unavailable for this episode. Using another source.",
                Toast.LENGTH_LONG
            ).show()
        }
        // A missing, non-list or empty list keeps the current sources and index, and skips the
        // badge and menu updates.
        val list = map?.get("stremioSources") as? List<*> ?: return
        if (list.isEmpty()) return
        host.stremioSources.clear()
        // Each source keeps its raw position, and non-map entries are skipped, so indices can have
        // gaps.
        for ((index, raw) in list.withIndex()) {
            @Suppress("UNCHECKED_CAST")
            val sourceMap = raw as? Map<String, Any?> ?: continue
            host.stremioSources.add(StremioSource.fromMap(sourceMap, index))
        }
        // If every entry was skipped, the size is 0; without the floor, coerceIn(0, -1) would
        // throw, so the index becomes 0 instead.
        val last = (host.stremioSources.size - 1).coerceAtLeast(0)
        host.currentStremioSourceIndex = host.currentStremioSourceIndex.coerceIn(0, last)
        host.sourceSwitchController.updateStremioQualityBadge()
        host.unifiedMenu?.render()
    }

    /**
     * A pending request of any mode blocks new ones. A missing channel goes straight to the shared
     * failure path, which also settles startup recovery.
     */
    internal fun requestMoreTorrentSources(mode: String) {
        if (host.moreSourcesLoadingMode != null) return
        val channel = MainActivity.androidTvPlayerChannel
        if (channel == null) {
            failMoreTorrentSources()
            return
        }
        // Set before rendering so the menu and browser show which mode is loading.
        host.moreSourcesLoadingMode = mode
        host.unifiedMenu?.render()
        host.sourceBrowser?.render()
        val item = host.payload?.items?.getOrNull(host.currentIndex)
        channel.invokeMethod(
            "requestMoreTorrentSources",
            hashMapOf(
                "mode" to mode,
                "season" to item?.season,
                "episode" to item?.episode
            ),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    activity.runOnUiThread {
                        @Suppress("UNCHECKED_CAST")
                        applyMoreTorrentSources(mode, result as? Map<String, Any?>)
                    }
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    activity.runOnUiThread { failMoreTorrentSources() }
                }

                override fun notImplemented() {
                    activity.runOnUiThread { failMoreTorrentSources() }
                }
            }
        )
    }

    /**
     * Only the finishing or destroyed check runs before the loading mode is cleared, which
     * re-enables requestMoreTorrentSources.
     */
    private fun applyMoreTorrentSources(mode: String, result: Map<String, Any?>?) {
        if (activity.isFinishing || activity.isDestroyed) return
        host.moreSourcesLoadingMode = null
        if (result == null) {
            // The mode was already cleared above, so the failure path is told not to clear it
            // again.
            failMoreTorrentSources(keepLoadingMode = true)
            return
        }

        (result["stremioSources"] as? List<*>)?.takeIf { it.isNotEmpty() }?.let { list ->
            host.stremioSources.clear()
            // Uses the same raw-index, skip-non-map scheme as adoptSourceList, and the same floor
            // before clamping.
            list.forEachIndexed { index, raw ->
                @Suppress("UNCHECKED_CAST")
                val sourceMap = raw as? Map<String, Any?> ?: return@forEachIndexed
                host.stremioSources.add(StremioSource.fromMap(sourceMap, index))
            }
            val lastSourceIndex = (host.stremioSources.size - 1).coerceAtLeast(0)
            host.currentStremioSourceIndex = host.currentStremioSourceIndex.coerceIn(0, lastSourceIndex)
        }

        (result["packsFetched"] as? Boolean)?.let { host.seriesPacksFetched = it }
        (result["episodesFetched"] as? Boolean)?.let { host.seriesEpisodesFetched = it }
        (result["movieFetched"] as? Boolean)?.let { host.movieSourcesFetched = it }

        // The fetched flags above change only when the result carries a Boolean for them;
        // otherwise the previous values stay.
        host.sourceSwitchController.updateStremioQualityBadge()
        host.unifiedMenu?.render()
        host.sourceBrowser?.render()
        // The recovery flag is cleared first, so this block runs once per recovery fetch.
        if (host.startupGateController.startupRecoveryFetching) {
            host.startupGateController.startupRecoveryFetching = false
            val candidateCount = (result["recoveryCandidateCount"] as? Number)?.toInt() ?: 0
            // Sticky OR: an earlier fetch that produced candidates stays true even if this one
            // reports a count of 0.
            host.startupGateController.startupRecoveryProducedCandidates =
                host.startupGateController.startupRecoveryProducedCandidates || candidateCount > 0
            host.startupGateController.startupRecoveryCandidateIndices = (result["recoveryCandidateIndices"] as? List<*>)
                ?.mapNotNull { (it as? Number)?.toInt() }
                .orEmpty()
            host.startupGateController.startupRecoveryNextMode = result["recoveryNextMode"] as? String
            // Called directly here, while the failure path posts the same call to progressHandler.
            host.startupGateController.failStartupCandidate("recovery-results")
        }
    }

    /**
     * The error goes to the browser when it is visible, otherwise to the status pill; both views
     * re-render either way.
     */
    internal fun failMoreTorrentSources(keepLoadingMode: Boolean = false) {
        if (!keepLoadingMode) host.moreSourcesLoadingMode = null
        if (host.sourceBrowser?.isVisible == true) {
            host.sourceBrowser?.showError("Couldn't load more sources — try again")
        } else {
            host.showStatusPillTransient("Couldn't load more sources")
        }
        host.unifiedMenu?.render()
        host.sourceBrowser?.render()
        if (host.startupGateController.startupRecoveryFetching) {
            host.startupGateController.startupRecoveryFetching = false
            // The recovery step is deferred to progressHandler and skipped if the activity has
            // started finishing by the time it runs.
            host.progressHandler.post {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    host.startupGateController.failStartupCandidate("recovery-results")
                }
            }
        }
    }
}
