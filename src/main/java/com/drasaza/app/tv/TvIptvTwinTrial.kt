/*
 * Runs a timed trial of an alternate "twin" URL for the current live IPTV channel and decides
 * whether to keep it. beginIptvTwinTrial switches playback to the twin and arms a main-thread
 * timeout. judgeIptvTwinTrial is fed decoded frame counts and accepts the twin into a preference
 * map keyed by the original URL once frames keep advancing. The timeout either fails the trial and
 * retunes to the original, or parks both URLs for a later restoreParkedIptvTwinIfNeeded. Accept,
 * fail and park each call clearIptvTwinTrial before acting, and restoreAcceptedIptvTwinAfterAuth
 * later revokes an accepted twin on an AUTH-class error.
 */
package com.drasaza.app.tv

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.PlaybackException

internal class TvIptvTwinTrial(
    private val activity: AppCompatActivity,
    private val host: TvIptvTuneController.Host,
    private val tune: TvIptvTuneController
) {
    internal var iptvTwinTrialOriginalUrl: String? = null

    internal var iptvTwinTrialUrl: String? = null

    /**
     * Originals whose twin trial failed or whose accepted twin was revoked after an auth error.
     */
    internal val iptvTwinFailedUrls = HashSet<String>()
    /**
     * Original URL to accepted twin URL; filled on acceptance, and the entry is removed on auth
     * revocation.
     */
    internal val iptvTwinPreferredUrls = HashMap<String, String>()
    /**
     * Parked pair, set by parkIptvTwinTrialRestore and consumed once by
     * restoreParkedIptvTwinIfNeeded.
     */
    internal var iptvTwinTrialRestoreOriginal: String? = null

    internal var iptvTwinTrialRestoreTwin: String? = null

    private val iptvTwinTrialHandler = Handler(Looper.getMainLooper())
    private var iptvTwinTrialTimeout: Runnable? = null
    /**
     * -1 means no baseline yet, so the first sample after begin or clear only records a baseline.
     */
    private var iptvTwinTrialLastFrames = -1
    private var iptvTwinTrialAdvanceSince = 0L
    /**
     * 0 means no trial is running, which makes rearm a no-op.
     */
    private var iptvTwinTrialStartedRealtime = 0L

    private val IPTV_TWIN_TRIAL_STABLE_MS = 15_000L
    private val IPTV_TWIN_TRIAL_TIMEOUT_MS = 40_000L
    private val IPTV_TWIN_TRIAL_POST_READY_MS = 30_000L
    /**
     * Hard cap measured from trial start; rearm never schedules past it.
     */
    private val IPTV_TWIN_TRIAL_MAX_MS = 90_000L

    fun beginIptvTwinTrial(
        entry: IptvChannelEntry,
        original: String,
        twin: String
    ) {
        host.iptvTuneDiagnostics.onRecovery("video-stall", "twin-ts", "trial")
        iptvTwinTrialOriginalUrl = original
        iptvTwinTrialUrl = twin
        iptvTwinTrialLastFrames = -1
        iptvTwinTrialAdvanceSince = 0L
        iptvTwinTrialStartedRealtime = android.os.SystemClock.elapsedRealtime()
        // Armed before the media item is set, so a twin that never yields frames still ends the
        // trial after 40 s.
        scheduleIptvTwinTrialTimeout(IPTV_TWIN_TRIAL_TIMEOUT_MS)
        // The flag is raised only around setIptvMediaItem, and finally drops it even if that call
        // throws.
        tune.iptvLiveRetuneInFlight = true
        try {
            tune.setIptvMediaItem(entry, twin)
        } finally {
            tune.iptvLiveRetuneInFlight = false
        }
    }

    /** Accepts the twin once the decoded frame count keeps advancing for the stable window. */
    fun judgeIptvTwinTrial(frames: Int) {
        val trialUrl = iptvTwinTrialUrl ?: return
        // Samples taken while another URL plays, or negative counts, are ignored without resetting
        // the window.
        if (tune.currentIptvStreamUrl != trialUrl || frames < 0) return
        // Example: the first sample of 10 only sets the baseline; 20 at time t opens the window;
        // 30 at t+16 s accepts. Any equal or lower count resets the window.
        if (frames > iptvTwinTrialLastFrames && iptvTwinTrialLastFrames >= 0) {
            iptvTwinTrialLastFrames = frames
            val now = android.os.SystemClock.elapsedRealtime()
            if (iptvTwinTrialAdvanceSince == 0L) {
                iptvTwinTrialAdvanceSince = now
            } else if (now - iptvTwinTrialAdvanceSince >= IPTV_TWIN_TRIAL_STABLE_MS) {
                acceptIptvTwinTrial()
            }
        } else {
            iptvTwinTrialLastFrames = frames
            iptvTwinTrialAdvanceSince = 0L
        }
    }

    private fun acceptIptvTwinTrial() {
        val original = iptvTwinTrialOriginalUrl ?: return
        val twin = iptvTwinTrialUrl ?: return
        if (tune.currentIptvStreamUrl != twin) return
        // Clearing first cancels the pending timeout, so an accepted trial cannot later fail on
        // timeout.
        clearIptvTwinTrial()
        iptvTwinPreferredUrls[original] = twin
        host.iptvTuneDiagnostics.onRecovery("video-stall", "twin-ts", "accepted")
    }

    fun failIptvTwinTrial(reason: String) {
        val original = iptvTwinTrialOriginalUrl ?: return
        val twin = iptvTwinTrialUrl
        // Trial state is dropped even if the player has moved on; the retune happens only while
        // the twin still plays.
        clearIptvTwinTrial()
        if (twin == null || tune.currentIptvStreamUrl != twin) return
        // When the activity is finishing or destroyed, nothing is retuned and the original is not
        // marked failed.
        if (activity.isFinishing || activity.isDestroyed) return
        iptvTwinFailedUrls.add(original)
        host.iptvTuneDiagnostics.onRecovery("video-stall", "twin-ts", "failed:$reason")
        // The failure is already recorded, so an invalid index or non-live channel only skips the
        // retune.
        val entry = host.iptvChannels.getOrNull(host.currentIptvIndex)?.takeIf { it.isLive }
            ?: return
        tune.iptvLiveRetuneInFlight = true
        try {
            tune.setIptvMediaItem(entry, original)
        } finally {
            tune.iptvLiveRetuneInFlight = false
        }
    }

    /** Parks the trial URLs so the original URL can be restored later. */
    fun parkIptvTwinTrialRestore(): Boolean {
        val original = iptvTwinTrialOriginalUrl ?: return false
        val twin = iptvTwinTrialUrl ?: return false
        // If the twin is not playing, this returns false and leaves the trial running.
        if (tune.currentIptvStreamUrl != twin) return false
        iptvTwinTrialRestoreOriginal = original
        iptvTwinTrialRestoreTwin = twin
        clearIptvTwinTrial()
        return true
    }

    fun rearmIptvTwinTrialDeadline() {
        val twin = iptvTwinTrialUrl ?: return
        if (tune.currentIptvStreamUrl != twin || iptvTwinTrialStartedRealtime == 0L) return
        // Example: start at 0 and rearm at 70 s gives remaining 20 s, so delay = min(30 s, 20 s) =
        // 20 s. A rearm at 100 s gives -10 s, which the scheduler coerces to 0 so the timeout
        // fires at once.
        val remaining = iptvTwinTrialStartedRealtime + IPTV_TWIN_TRIAL_MAX_MS -
            android.os.SystemClock.elapsedRealtime()
        val delay = minOf(IPTV_TWIN_TRIAL_POST_READY_MS, remaining)
        scheduleIptvTwinTrialTimeout(delay)
    }

    private fun onIptvTwinTrialTimeout() {
        // Fails only when playback is wanted and no sleep stop is latched; a paused or
        // sleep-stopped trial is parked instead.
        if (host.player?.playWhenReady == true && !host.sleepStopLatched) {
            failIptvTwinTrial("timeout")
        } else {
            parkIptvTwinTrialRestore()
        }
    }

    private fun scheduleIptvTwinTrialTimeout(delayMs: Long) {
        // Removing the old runnable keeps at most one timeout queued on the handler.
        iptvTwinTrialTimeout?.let { iptvTwinTrialHandler.removeCallbacks(it) }
        iptvTwinTrialTimeout = Runnable { onIptvTwinTrialTimeout() }
        iptvTwinTrialHandler.postDelayed(iptvTwinTrialTimeout!!, delayMs.coerceAtLeast(0L))
    }

    fun clearIptvTwinTrial() {
        iptvTwinTrialTimeout?.let { iptvTwinTrialHandler.removeCallbacks(it) }
        iptvTwinTrialTimeout = null
        iptvTwinTrialOriginalUrl = null
        iptvTwinTrialUrl = null
        iptvTwinTrialLastFrames = -1
        iptvTwinTrialAdvanceSince = 0L
        iptvTwinTrialStartedRealtime = 0L
    }

    fun clearParkedIptvTwinRestore() {
        iptvTwinTrialRestoreOriginal = null
        iptvTwinTrialRestoreTwin = null
    }

    fun restoreParkedIptvTwinIfNeeded(): Boolean {
        val original = iptvTwinTrialRestoreOriginal ?: return false
        val twin = iptvTwinTrialRestoreTwin
        // The parked pair is consumed even when no restore follows; true means the player was
        // retuned to the original.
        clearParkedIptvTwinRestore()
        if (twin == null || tune.currentIptvStreamUrl != twin) return false
        val entry = host.iptvChannels.getOrNull(host.currentIptvIndex)?.takeIf { it.isLive } ?: return false
        tune.setIptvMediaItem(entry, original)
        return true
    }

    fun restoreAcceptedIptvTwinAfterAuth(error: PlaybackException): Boolean {
        if (classifyIptvError(error) != IptvLiveRecovery.ErrorClass.AUTH) return false
        val current = tune.currentIptvStreamUrl ?: return false
        // Reverse lookup of the original whose accepted twin is playing now; if several originals
        // share one twin, the first entry found wins.
        val original = iptvTwinPreferredUrls.entries.firstOrNull { it.value == current }?.key
            ?: return false
        val entry = host.iptvChannels.getOrNull(host.currentIptvIndex)?.takeIf { it.isLive }
            ?: return false
        // Demotes the original: dropped from preferences and added to the failed set, so its twin
        // counts as failed.
        iptvTwinPreferredUrls.remove(original)
        iptvTwinFailedUrls.add(original)
        host.iptvTuneDiagnostics.onRecovery("auth", "twin-ts", "revoked")
        tune.iptvLiveRetuneInFlight = true
        try {
            tune.setIptvMediaItem(entry, original)
        } finally {
            tune.iptvLiveRetuneInFlight = false
        }
        return true
    }
}
