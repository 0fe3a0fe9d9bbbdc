package com.drasaza.app.tv

import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.drasaza.app.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * IPTV channel start: the stremio stream ladder (candidates, failover, stall watchdog), the IPTV
 * watch-history registration handshake, the delayed live-channel report, and playback kickoff.
 *
 * While a ladder is active its candidates are mirrored in the host's stremio-stub
 * `stremioSources` list, which is why [clearIptvStremioSources]/[populateIptvStremioSources]
 * work on that list.
 *
 * The host feeds back what the ladder needs but doesn't own: which channel is showing, the staged
 * media item setter, and the source list visibility/selection hooks.
 */
class TvIptvChannelStartController(
    private val activity: AppCompatActivity,
    private val host: Host,
) {
    interface Host {
        val iptvChannels: List<IptvChannelEntry>
        val currentIptvIndex: Int
        val isIptvMode: Boolean
        val player: ExoPlayer?
        val stremioSources: MutableList<StremioSource>
        val iptvBrowseHandler: Handler
        val progressHandler: Handler
        val iptvTwinPreferredUrls: Map<String, String>
        val sourceBrowser: TvSourceBrowserController?
        val iptvSourceId: String?
        val stremioSourceBadge: View?
        val subtitleTrackReadiness: SubtitleTrackReadiness
        var currentStremioSourceIndex: Int
        var currentIptvStreamUrl: String?
        val iptvRecordingActionsController: TvIptvRecordingActionsController
        fun setupStremioSources()
        fun updateStremioQualityBadge()
        fun watchSourceSwitchOutcome(candidateIndex: Int)
        fun dropStaleSourceSwitchFeedback()
        fun setIptvMediaItem(entry: IptvChannelEntry, url: String)
    }

    /** Url of the channel the stremio ladder is tuning, or null while no ladder is active. */
    var iptvStremioChannelKey: String? = null
    private var iptvStremioCandidates: List<IptvStremioCandidate> = emptyList()
    private var iptvStremioCandidateIndex = 0

    /** Pending stall watchdog — a stuck candidate advances to the next one when it fires. */
    private var iptvStremioStallRunnable: Runnable? = null

    /** Monotonic token so a channel switch mid-fetch discards a stale resolve. */
    private var iptvStremioToken = 0

    /** Health-report dedupe: report the winning candidate once, not on every READY. */
    var iptvStremioWinnerReported = false

    // Token for the watch-registration handshake — see [beginIptvPlaybackAfterWatchRegistration].
    private var iptvWatchRegistrationToken = 0

    // Live-channel coalescing guards — the last channel the settle timer is armed for, and that timer.
    private var lastLiveChannelArmedUrl: String? = null
    private var lastLiveChannelRunnable: Runnable? = null

    private val lastLiveChannelSettleMs = 1000L

    /** Stop the pending stall watchdog, if any. */
    private fun cancelIptvStremioStallWatchdog() {
        iptvStremioStallRunnable?.let { host.progressHandler.removeCallbacks(it) }
        iptvStremioStallRunnable = null
    }

    /** Stop showing ladder candidates in the stremio-stub source selector. */
    private fun clearIptvStremioSources() {
        // Only in IPTV mode, so a non-IPTV session's stremio sources are never wiped.
        if (host.isIptvMode && host.stremioSources.isNotEmpty()) {
            host.stremioSources.clear()
            host.currentStremioSourceIndex = 0
            host.stremioSourceBadge?.visibility = View.GONE
        }
    }

    /**
     * Show the ladder's candidates in the stremio-stub source selector; picking one goes through
     * [switchToIptvStremioSource].
     */
    private fun populateIptvStremioSources() {
        // Each StremioSource index equals its candidate position, so a selector index maps
        // straight to a ladder index.
        host.stremioSources.clear()
        iptvStremioCandidates.forEachIndexed { i, c ->
            host.stremioSources.add(
                StremioSource(
                    index = i,
                    name = c.label,
                    infohash = "",
                    directUrl = c.url,
                    streamType = "directUrl",
                    sizeBytes = 0L,
                    seeders = 0,
                    source = null,
                    quality = iptvQualityFromLabel(c.label),
                    hasRealInfoHash = false,
                )
            )
        }
        // The selector highlight follows the candidate currently playing.
        host.currentStremioSourceIndex = iptvStremioCandidateIndex
        host.setupStremioSources()
    }

    /**
     * (Re)arm the per-candidate stall watchdog: 20 seconds after a candidate starts, a candidate
     * that never reached READY is abandoned for the next one. Guarded on the token + index
     * captured here, so a re-arm, failover or reported winner supersedes it.
     */
    fun armIptvStremioStallWatchdog() {
        cancelIptvStremioStallWatchdog()
        val token = iptvStremioToken
        val index = iptvStremioCandidateIndex
        val runnable = Runnable {
            if (activity.isFinishing || activity.isDestroyed) return@Runnable
            // The token catches a channel change, and the index catches a failover or manual
            // switch within the same channel, since neither of those bumps the token.
            if (token != iptvStremioToken || index != iptvStremioCandidateIndex) return@Runnable
            // A reported winner, or a ladder that was cleared or never populated, leaves nothing
            // to advance.
            if (iptvStremioWinnerReported || iptvStremioChannelKey == null) return@Runnable
            Log.w(
                "AndroidTvPlayer",
                "IPTV stremio ladder: candidate ${index + 1} never reached READY, advancing"
            )
            tryNextIptvStremioCandidate()
        }
        iptvStremioStallRunnable = runnable
        // The candidate gets 20 seconds to reach READY, after which the watchdog moves on to the
        // next one.
        host.progressHandler.postDelayed(runnable, 20_000L)
    }

    /**
     * Entry point for tuning to an IPTV channel. Stremio channel urls resolve their candidate
     * stream urls first and start on the first candidate; every other channel plays directly.
     */
    fun beginIptvPlayback(entry: IptvChannelEntry) {
        // Close out any active recording before another source is tuned.
        host.iptvRecordingActionsController.finalizeIptvRecordingIfActive()
        // Incrementing the token before resetting state means any resolve or stall watchdog still
        // pending from the previous channel compares unequal and does nothing.
        val token = ++iptvStremioToken
        iptvStremioChannelKey = null
        iptvStremioCandidates = emptyList()
        iptvStremioCandidateIndex = 0
        iptvStremioWinnerReported = false
        cancelIptvStremioStallWatchdog()
        clearIptvStremioSources()
        // Don't carry the previous channel's resolved stream into this new session.
        host.currentIptvStreamUrl = null
        // Direct channels return before the player is stopped; only stremio channels go silent
        // while their candidates resolve.
        if (!isStremioIptvUrl(entry.url)) {
            // Direct channel: prefer a known twin url for it when one is recorded.
            host.setIptvMediaItem(entry, host.iptvTwinPreferredUrls[entry.url] ?: entry.url)
            return
        }
        // Stop the previous channel while this channel's stream urls resolve.
        host.player?.stop()
        requestIptvStreamUrls(entry.url, entry.name) { candidates, message ->
            activity.runOnUiThread {
                when {
                    // A newer channel start or a finishing activity makes this resolve stale.
                    token != iptvStremioToken -> return@runOnUiThread
                    activity.isFinishing -> return@runOnUiThread
                    // With no candidates the channel key stays null, so the watchdog, winner
                    // report and failover all stay inert for this channel.
                    candidates.isEmpty() -> {
                        Log.w("AndroidTvPlayer", "No playable streams for ${entry.name}")
                        Toast.makeText(
                            activity,
                            message ?: "${entry.name} is not playable right now",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    else -> {
                        // The key is set only once there is at least one candidate, so
                        // candidates[0] below always exists.
                        iptvStremioChannelKey = entry.url
                        iptvStremioCandidates = candidates
                        iptvStremioCandidateIndex = 0
                        populateIptvStremioSources()
                        host.setIptvMediaItem(entry, candidates[0].url)
                        armIptvStremioStallWatchdog()
                    }
                }
            }
        }
    }

    /**
     * Entry point for user-initiated IPTV starts. Movie/episode items register Watch History before
     * tuning the actual stream so progress has a stable watch identity. Live items have no
     * recordable media identity and tune immediately. Guarded by a token because a user can
     * switch/surf before the channel round-trip returns; stale completions must never start an old
     * selection. If the backend is slow or unavailable, the fixed timeout still starts playback.
     */
    fun beginIptvPlaybackAfterWatchRegistration(entry: IptvChannelEntry) {
        // Incremented before the live check, so starting any channel, live or not, voids a
        // registration still pending for an earlier one.
        val token = ++iptvWatchRegistrationToken
        if (entry.isLive) {
            beginIptvPlayback(entry)
            return
        }
        val channel = MainActivity.androidTvPlayerChannel ?: run {
            beginIptvPlayback(entry)
            return
        }
        // Both the 2-second timeout and the method-channel result call continuePlayback;
        // compareAndSet lets only the first one through, so playback never starts twice.
        val delivered = AtomicBoolean(false)
        fun continuePlayback() {
            if (delivered.compareAndSet(false, true) && token == iptvWatchRegistrationToken) {
                val currentIndex = host.currentIptvIndex
                val currentChannel = host.iptvChannels.getOrNull(currentIndex)
                // The user may have surfed away during the round-trip; only the entry still shown
                // (same instance or same url) gets tuned.
                if (currentChannel === entry || currentChannel?.url == entry.url) beginIptvPlayback(entry)
            }
        }
        // Playback starts without waiting for a slow or missing backend; a result that arrives
        // later is swallowed by the delivered flag.
        host.iptvBrowseHandler.postDelayed({ continuePlayback() }, 2_000L)
        channel.invokeMethod(
            "recordIptvWatch",
            mapOf(
                "url" to entry.url,
                "name" to entry.name,
                "logoUrl" to entry.logoUrl,
                "group" to entry.group,
                "sourceId" to entry.sourceId,
                "httpHeaders" to entry.httpHeaders,
                "seriesId" to entry.seriesId,
                "seriesName" to (entry.seriesName ?: entry.group),
                "season" to entry.season,
                "episode" to entry.episode,
                "hasNextEpisode" to entry.hasNextEpisode
            ),
            object : MethodChannel.Result {
                override fun success(result: Any?) = continuePlayback()
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = continuePlayback()
                override fun notImplemented() = continuePlayback()
            }
        )
    }

    /**
     * Report a live channel once it has been playing for [lastLiveChannelSettleMs]. Repeated calls
     * for the same channel don't re-arm the timer, so the settle time runs from when the channel
     * started. The timer reports only if the SAME channel is still current and still playing, so
     * channel-flipping commits nothing.
     */
    fun noteLiveChannelPlaying() {
        if (!host.isIptvMode) return
        val entry = host.iptvChannels.getOrNull(host.currentIptvIndex)
        if (entry == null || !entry.isLive) return
        // A timer already pending for this channel keeps its original deadline. For example, calls
        // at 0 ms and 400 ms report once, at 1000 ms.
        if (lastLiveChannelArmedUrl == entry.url && lastLiveChannelRunnable != null) return

        lastLiveChannelRunnable?.let { host.iptvBrowseHandler.removeCallbacks(it) }
        lastLiveChannelArmedUrl = entry.url
        val runnable = Runnable {
            // Cleared first so a later call for the same channel can arm a fresh report once this
            // one has fired.
            lastLiveChannelRunnable = null
            val current = host.iptvChannels.getOrNull(host.currentIptvIndex) ?: return@Runnable
            if (!current.isLive || current.url != entry.url) return@Runnable
            if (host.player?.isPlaying != true) return@Runnable
            MainActivity.androidTvPlayerChannel?.invokeMethod(
                "noteIptvLiveChannel",
                mapOf(
                    "url" to current.url,
                    "name" to current.name,
                    "sourceId" to (current.sourceId ?: host.iptvSourceId),
                    "channelNumber" to current.channelNumber,
                    "group" to current.group,
                    "logoUrl" to current.logoUrl,
                    "httpHeaders" to current.httpHeaders,
                )
            )
        }
        lastLiveChannelRunnable = runnable
        host.iptvBrowseHandler.postDelayed(runnable, lastLiveChannelSettleMs)
    }

    /**
     * Report the current candidate as the channel's healthy source, ONCE per channel. The guard
     * means non-ladder channels (and already-reported ones) never report anything.
     */
    fun reportIptvStremioWinnerIfNeeded() {
        if (iptvStremioWinnerReported) return
        val key = iptvStremioChannelKey ?: return
        // An index outside the candidate list, or a candidate without a url, reports nothing and
        // leaves the flag unset.
        val candidate = iptvStremioCandidates.getOrNull(iptvStremioCandidateIndex) ?: return
        val url = candidate.url ?: return
        // The flag is set before reporting, and the watchdog is stopped because a READY candidate
        // must not be abandoned.
        iptvStremioWinnerReported = true
        cancelIptvStremioStallWatchdog()
        reportIptvStreamResult(key, url, true)
    }

    /**
     * Switch to a specific declared candidate, chosen from the source browser while on an IPTV
     * channel. Mirrors [tryNextIptvStremioCandidate]'s bookkeeping but jumps to a chosen index
     * instead of stepping +1.
     */
    fun switchToIptvStremioSource(url: String, candidateIndex: Int) {
        // Clearing the winner flag lets the newly chosen candidate report itself once it reaches
        // READY.
        iptvStremioCandidateIndex = candidateIndex
        iptvStremioWinnerReported = false
        host.currentStremioSourceIndex = candidateIndex
        host.updateStremioQualityBadge()
        host.sourceBrowser?.render()
        // Reload THIS channel on the chosen candidate through the host's staged media-item path.
        val channel = host.iptvChannels.getOrNull(host.currentIptvIndex)
        if (channel != null) {
            host.setIptvMediaItem(channel, url)
        } else {
            // No current channel entry; load the url directly.
            host.subtitleTrackReadiness.onMediaReplacement()
            host.player?.setMediaItem(MediaItem.fromUri(url))
            host.player?.prepare()
            host.player?.play()
        }
        // The reload supersedes the previous candidate's stall window.
        armIptvStremioStallWatchdog()
        host.watchSourceSwitchOutcome(candidateIndex)
    }

    /** Cycle to the next candidate; true if another was started or the ladder just ran out. */
    fun tryNextIptvStremioCandidate(): Boolean {
        val key = iptvStremioChannelKey ?: return false
        if (iptvStremioCandidates.isEmpty()) return false
        // A new candidate is starting: drop any pending source-switch feedback for the one
        // we're abandoning.
        host.dropStaleSourceSwitchFeedback()
        // With 3 candidates on index 2, next is 3, which is at least the size, so the ladder is
        // exhausted and the index stays on the last candidate.
        val next = iptvStremioCandidateIndex + 1
        if (next >= iptvStremioCandidates.size) {
            // Ladder exhausted: report the channel's failure to the backend and tell the user.
            // Nothing retries automatically — the user picks a source to retry by hand.
            cancelIptvStremioStallWatchdog()
            reportIptvStreamResult(key, null, false)
            iptvStremioWinnerReported = false
            val channel = host.iptvChannels.getOrNull(host.currentIptvIndex)?.name ?: "Channel"
            val tried = iptvStremioCandidates.size
            Toast.makeText(
                activity,
                if (tried == 1) "$channel: its only source didn't play \u2014 pick it in Sources to retry"
                else "$channel: tried all $tried sources, none played \u2014 pick one in Sources to retry",
                Toast.LENGTH_LONG
            ).show()
            // Returns true even when exhausted, because the failure has been handled here with a
            // report and a toast.
            return true
        }
        iptvStremioCandidateIndex = next
        iptvStremioWinnerReported = false
        // The index has already advanced; with no current channel, nothing is loaded and no
        // watchdog is armed.
        val channel = host.iptvChannels.getOrNull(host.currentIptvIndex) ?: return false
        // The selector is updated only while it mirrors the ladder; an empty list means no
        // candidates were populated.
        if (host.stremioSources.isNotEmpty()) {
            host.currentStremioSourceIndex = next
            host.sourceBrowser?.render()
        }
        host.setIptvMediaItem(channel, iptvStremioCandidates[next].url)
        // Next candidate gets a fresh stall window.
        armIptvStremioStallWatchdog()
        return true
    }
}
