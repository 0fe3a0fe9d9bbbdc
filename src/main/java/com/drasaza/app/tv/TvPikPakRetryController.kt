/*
 * Runs a retry loop for PikPak playback. Each attempt polls the player every 500 ms on the main
 * looper until it is ready or reports a duration. If that does not happen, the loop shows a
 * reactivation overlay, may restart the player and calls itself with the next attempt number.
 * After the last attempt it hands off to shuffle failure, manual-source or startup failover, or
 * skips to the next item. A shared retry id lets cancelPikPakRetry invalidate a running loop,
 * because polls and completion callbacks compare their captured id with the current one.
 */
package com.drasaza.app.tv

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Owns the PikPak playback retry loop.
 * The retry loop retries playback up to five times before giving up or advancing startup failover.
 */
class TvPikPakRetryController(
    private val activity: AppCompatActivity,
    private val host: Host
) {

    /**
     * Supplies the player, overlay views and failover hooks from the hosting screen; the two Ready
     * flags say whether the matching lazily set views can be touched.
     */
    interface Host {
        val player: ExoPlayer?
        val pikPakReactivationIndicator: View
        val pikPakReactivationIndicatorReady: Boolean
        val pikPakReactivationText: TextView
        val startupGateStatus: TextView
        val startupGateStatusReady: Boolean
        val startupGateController: TvStartupGateController

        val isStremioTvMode: Boolean
        fun failShufflePlayback(): Boolean
        fun tryAutoSelectAddonSubtitle()
        fun playNext()
    }

    /**
     * Holds the number of the next attempt while a retry is pending and drops back to 0 whenever
     * the loop ends, succeeds or is cancelled.
     */
    internal var pikPakRetryCount = 0
    internal val pikPakRetryHandler = Handler(Looper.getMainLooper())
    internal var isPikPakRetrying = false
    /**
     * Generation token that only cancelPikPakRetry increments, so any loop started with an older
     * id stops at its next check.
     */
    internal var pikPakRetryId = 0

    /**
     * Attempt 0 is the first wait; each failed wait calls this again with attempt + 1, and the
     * call returns as soon as the next poll is posted.
     */
    internal fun attemptPikPakPlaybackLoop(item: PlaybackItem, attempt: Int, retryId: Int) {
        if (pikPakRetryId != retryId) {
            isPikPakRetrying = false
            pikPakRetryCount = 0
            hidePikPakRetryOverlay()
            return
        }

        if (host.player == null) {
            Log.e("AndroidTvPlayer", "PikPak: Player is null, cannot continue playback")
            isPikPakRetrying = false
            pikPakRetryCount = 0
            hidePikPakRetryOverlay()
            return
        }

        // Attempts 0 through 5 give six waits in total, which is why the overlay shows "/6".
        val maxRetries = 5

        // Exponential backoff: 2s, 4s, 8s, ... capped at 18s
        val initialDelay = if (attempt == 0) 0L else {
            ((1 shl (attempt - 1)) * 2000).toLong().coerceAtMost(18000)
        }

        // The computed delay only lengthens the timeout window, so attempt 4 waits up to 10000 +
        // 16000 = 26000 ms, and attempt 5 is capped at 10000 + 18000 = 28000 ms.
        waitForPikPakMetadata(item, attempt, retryId, initialDelay) { metadataLoaded ->
            if (pikPakRetryId != retryId) return@waitForPikPakMetadata
            if (metadataLoaded) return@waitForPikPakMetadata

            // After attempt 0 times out, the count becomes 1 and the overlay reads "Attempt 2/6".
            if (attempt < maxRetries) {
                pikPakRetryCount = attempt + 1
                isPikPakRetrying = true
                if (!activity.isFinishing) {
                    showPikPakRetryOverlay("Reactivating video... (Attempt ${attempt + 2}/${maxRetries + 1})")
                }
                // The startup gate prepares its candidates again; plain playback prepares the stalled item here.
                val gate = host.startupGateController
                // Restarts the player only when not in Stremio TV mode, when no startup failover
                // cursor is left uncommitted, and when no manual source switch is pending.
                if (!host.isStremioTvMode && gate.startupFailoverCursor?.committed != false && gate.manualSourceSwitchSnapshot == null) {
                    host.player?.run { stop(); prepare(); play() }
                }
                attemptPikPakPlaybackLoop(item, pikPakRetryCount, retryId)
            } else {
                Log.e("AndroidTvPlayer", "PikPak: All retry attempts exhausted. Video failed to load.")
                host.startupGateController.cancelPikPakGateReprepare()
                isPikPakRetrying = false
                pikPakRetryCount = 0
                hidePikPakRetryOverlay()
                // Shuffle failure is tried first, then manual source failover; if either reports
                // that it handled the failure, nothing else runs.
                if (host.failShufflePlayback() || host.startupGateController.failManualSourceCandidate("pikpak-exhausted")) {
                    return@waitForPikPakMetadata
                }
                // An uncommitted cursor means startup failover is still choosing a source, so the
                // next candidate is tried instead of skipping the item.
                if (host.startupGateController.startupFailoverCursor?.committed == false) {
                    host.startupGateController.failStartupCandidate("pikpak-exhausted")
                } else {
                    if (!activity.isFinishing) {
                        activity.runOnUiThread {
                            Toast.makeText(activity, "Video failed to load. Skipping to next...", Toast.LENGTH_SHORT).show()
                            // Posting on pikPakRetryHandler means a later cancelPikPakRetry
                            // removes this delayed skip.
                            pikPakRetryHandler.postDelayed({
                                host.playNext()
                            }, 1500)
                        }
                    }
                }
            }
        }
    }

    fun cancelPikPakRetry() {
        // Bumping the id stops the metadata polls, which run on their own Handler that
        // removeCallbacksAndMessages here does not reach.
        pikPakRetryId++
        isPikPakRetrying = false
        pikPakRetryCount = 0
        host.startupGateController.cancelPikPakGateReprepare()
        pikPakRetryHandler.removeCallbacksAndMessages(null)
        hidePikPakRetryOverlay()
    }

    internal fun hidePikPakRetryOverlay() {
        activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed) {
                if (host.pikPakReactivationIndicatorReady) {
                    host.pikPakReactivationIndicator.animate().cancel()
                    host.pikPakReactivationIndicator.alpha = 0f
                    host.pikPakReactivationIndicator.visibility = View.GONE
                }
            }
        }
    }

    private fun showPikPakRetryOverlay(message: String) {
        activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed) {
                // Mirrors the message into the startup gate status only while startup failover is
                // still uncommitted.
                if (host.startupGateStatusReady &&
                    host.startupGateController.startupFailoverCursor?.committed == false
                ) {
                    host.startupGateStatus.text = message
                }
                host.pikPakReactivationText.text = message
                host.pikPakReactivationIndicator.animate().cancel()
                host.pikPakReactivationIndicator.visibility = View.VISIBLE
                host.pikPakReactivationIndicator.animate().alpha(1f).setDuration(250).start()
            }
        }
    }

    fun waitForPikPakMetadata(
        item: PlaybackItem,
        attempt: Int,
        retryId: Int,
        initialDelay: Long = 0L,
        onComplete: (Boolean) -> Unit
    ) {
        val startTime = System.currentTimeMillis()
        // The timeout runs on wall-clock time from this call, while the first check comes 500 ms
        // later.
        val timeout = 10000L + initialDelay
        val handler = Handler(Looper.getMainLooper())

        val checkRunnable = object : Runnable {
            override fun run() {
                if (pikPakRetryId != retryId) {
                    handler.removeCallbacks(this)
                    onComplete(false)
                    return
                }

                val elapsed = System.currentTimeMillis() - startTime

                val player = host.player
                // A positive duration counts as loaded even before STATE_READY.
                if (player != null && (player.playbackState == Player.STATE_READY || player.duration > 0)) {
                    host.startupGateController.cancelPikPakGateReprepare()
                    isPikPakRetrying = false
                    pikPakRetryCount = 0
                    hidePikPakRetryOverlay()
                    handler.removeCallbacks(this)
                    host.tryAutoSelectAddonSubtitle()
                    onComplete(true)
                } else if (elapsed >= timeout) {
                    handler.removeCallbacks(this)
                    onComplete(false)
                } else {
                    // In Stremio TV mode, a player error schedules a gate re-prepare on every 500
                    // ms poll for as long as the error remains.
                    if (host.isStremioTvMode && player?.playerError != null) {
                        host.startupGateController.schedulePikPakGateReprepare(retryId)
                    }
                    handler.postDelayed(this, 500)
                }
            }
        }

        handler.postDelayed(checkRunnable, 500)
    }
}
