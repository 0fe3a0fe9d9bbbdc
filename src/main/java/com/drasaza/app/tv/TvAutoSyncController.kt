package com.drasaza.app.tv

import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.exoplayer.ExoPlayer
import com.drasaza.app.profiles.ProfilePreferenceProjection
import com.drasaza.app.util.AlignResult
import com.drasaza.app.util.CueSpan
import com.drasaza.app.util.FeatureSegment
import com.drasaza.app.util.SubtitleCueCache
import com.drasaza.app.util.SubtitleSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Drives subtitle auto-sync: the bottom-right progress/result pill, the analysis ladder that
 * runs quiet auto-syncs once 20/45/90/180 s of anchored speech are available, periodic
 * re-verification of an offset that auto-sync applied, and the progress/result toasts.
 * Everything needed from the activity is reached through [Host].
 */
class TvAutoSyncController(
    private val activity: AppCompatActivity,
    private val host: Host,
) {

    /** Everything the auto-sync machinery needs from the activity. */
    interface Host {
        val player: ExoPlayer?
        val externalSubtitleActive: Boolean
        fun getActiveExternalSubtitleUrl(): String?
        val speechTap: SpeechFeatureTap?

        /** Shared subtitle handler — auto-sync ladder/verify ticks post here. */
        val externalSubtitleHandler: Handler

        /** Scope that sync analysis is launched in. */
        val subtitleScope: CoroutineScope
        fun applySubtitleSettings()
        fun dp(value: Int): Int
    }

    // Analysis in flight
    var autoSyncRunning = false

    // Ladder progress
    private var autoSyncLadderIdx = 0
    private var autoSyncLadderDone = false

    private var autoSyncVerifyMisses = 0

    // Offset last applied by auto-sync; verify compares against it to tell a user override apart.
    var autoSyncAppliedOffsetMs: Long? = null

    // Label of the last result and the subtitle URL it belongs to.
    var autoSyncResultLabel: String? = null
    var autoSyncResultUrl: String? = null

    // Progress/result pill (bottom-right)
    private var autoSyncPill: LinearLayout? = null
    private var autoSyncPillRing: AutoSyncRingView? = null
    private var autoSyncPillLabel: TextView? = null
    private var autoSyncPillResultShowing = false
    private var autoSyncPillAnnounceShowing = false // "Trying to auto-sync" announcement is up
    private var autoSyncPillWindowActive = false // A ladder attempt has been announced

    // Pending ticks
    private var autoSyncVerifyTick: Runnable? = null
    private var autoSyncLadderTick: Runnable? = null

    // Hides the announcement after its delay unless a toast has replaced it.
    private val autoSyncPillAnnounceDismissRunnable = Runnable {
        if (autoSyncPillAnnounceShowing) {
            autoSyncPillAnnounceShowing = false
            hideAutoSyncPillView()
        }
    }

    private val autoSyncCardHideRunnable = Runnable { hideAutoSyncCard() }

    private val autoSyncLadderSec = intArrayOf(20, 45, 90, 180)
    fun cancelAutoSyncLadder() {
        autoSyncLadderTick?.let { host.externalSubtitleHandler.removeCallbacks(it) }
        autoSyncLadderTick = null
        // Setting done also stops a tick that is already running from firing or re-posting.
        autoSyncLadderDone = true // cleanup: stop all retries
    }

    fun startAutoSyncLadder() {
        // Cancel first so only one ladder chain is ever pending.
        cancelAutoSyncLadder()
        if (!isAutoSyncPrefEnabled()) return
        // Announce the attempt only when no offset is set yet.
        val currentOffset = SubtitleSettings.getSyncOffsetMs(activity)
        // A user-set offset suppresses the announcement but not the ladder itself.
        if (currentOffset == 0L) openAutoSyncPillWindow()
        autoSyncLadderIdx = 0
        autoSyncLadderDone = false
        autoSyncLadderTick = object : Runnable {
            override fun run() {
                if (autoSyncLadderDone || !host.externalSubtitleActive) return
                val tap = host.speechTap
                // Fire only when no analysis is running and no offset is in place yet.
                if (tap != null && !autoSyncRunning &&
                    SubtitleSettings.getSyncOffsetMs(activity) == 0L &&
                    autoSyncLadderIdx < autoSyncLadderSec.size && tap.anchoredDurationMs() >= autoSyncLadderSec[autoSyncLadderIdx] * 1000.0) {
                    // The rung is consumed before the run starts, so a quiet run that returns
                    // early still uses up this threshold.
                    autoSyncLadderIdx++
                    runSubtitleAutoSync(quiet = true)
                }
                // Keep polling every 8 s until all four rungs are used or the ladder is cancelled.
                // While a non-zero offset is set, the ladder polls but never fires.
                if (!autoSyncLadderDone && autoSyncLadderIdx < autoSyncLadderSec.size) {
                    host.externalSubtitleHandler.postDelayed(this, 8000)
                }
            }
        }
        host.externalSubtitleHandler.postDelayed(autoSyncLadderTick!!, 8000)
    }

    fun cancelAutoSyncVerify() {
        autoSyncVerifyTick?.let { host.externalSubtitleHandler.removeCallbacks(it) }
        autoSyncVerifyTick = null
        autoSyncVerifyMisses = 0
    }

    private fun isAutoSyncPrefEnabled(): Boolean =
        ProfilePreferenceProjection.getBoolean(activity, "subtitle_auto_sync_enabled", false)

    /** Re-verification: runs only when auto-sync applied the current offset, the user hasn't
     *  changed it, no analysis is running, playback is on, and the tap holds ≥30 s of anchored
     *  speech around the current position. */
    private fun maybeRunAutoSyncVerify() {
        val appliedOffset = autoSyncAppliedOffsetMs ?: return
        if (!host.externalSubtitleActive || autoSyncRunning) return
        // Verify only while playback is running.
        if (host.player?.isPlaying != true) return
        // The user changed the offset, so stop re-verifying it.
        if (SubtitleSettings.getSyncOffsetMs(activity) != appliedOffset) { cancelAutoSyncVerify(); return }
        val tap = host.speechTap ?: return
        val url = host.getActiveExternalSubtitleUrl() ?: return
        val cues = SubtitleCueCache.get(url) ?: return
        val windowMs = 360_000L
        val p = host.player?.currentPosition ?: return
        val from = p - windowMs
        val snapshot = tap.snapshot()
        val segments = ArrayList<FeatureSegment>()
        for (s in snapshot) {
            // Keep anchored segments that overlap the window from 6 minutes before the position to
            // 10 s after it. With p = 600000, a segment anchored at 230000 lasting 15000 ends at
            // 245000, which is at or after from (240000), so it is kept.
            if (s.anchorMs != Long.MIN_VALUE &&
                s.anchorMs + s.durationMs >= from &&
                s.anchorMs <= p + 10_000) {
                segments.add(s)
            }
        }
        // Require at least 30 seconds of anchored signal before running analysis.
        val totalMs = segments.sumOf { it.durationMs }
        // Fewer than 30 s of anchored speech in the window: skip this tick and try again on the
        // next.
        if (totalMs < 30_000) return
        autoSyncRunning = true
        host.subtitleScope.launch {
            // Stricter matching after repeated misses.
            val strict = autoSyncVerifyMisses >= 2
            val result = try {
                // Cues are shifted by the offset already applied, so the result is the remaining
                // drift, not a total. For example, applied 1200 ms with residual -600 ms gives a
                // corrected offset of 600 ms.
                val spans = cues.map { c -> CueSpan(c.startMs + appliedOffset, c.endMs + appliedOffset, c.text) }
                withContext(Dispatchers.Default) { alignForVerify(strict, segments, spans) }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                android.util.Log.e("AutoSync", "verify failed", e)
                // A failed analysis is treated as NoMatch, so it counts as a miss.
                AlignResult.NoMatch(0)
            } finally {
                // Releases the busy flag on every exit, including cancellation.
                autoSyncRunning = false
            }
            // Drop the result if the subtitle changed or another run replaced the applied offset
            // while aligning. Otherwise a stale residual would be added to the wrong baseline.
            if (host.getActiveExternalSubtitleUrl() != url ||
                autoSyncAppliedOffsetMs != appliedOffset) return@launch
            when (result) {
                is AlignResult.Synced -> {
                    autoSyncVerifyMisses = 0
                    // Residuals within ±400 ms count as confirmed and leave the offset alone. For
                    // example, a residual of 350 ms is only logged.
                    if (kotlin.math.abs(result.offsetMs) > 400) {
                        // Drift detected: patch the offset and report it.
                        val corrected = appliedOffset + result.offsetMs
                        SubtitleSettings.setSyncOffsetMs(activity, corrected)
                        host.applySubtitleSettings()
                        autoSyncAppliedOffsetMs = corrected
                        autoSyncResultLabel = "✓ ${SubtitleSettings.formatSyncOffset(corrected)}"
                        autoSyncResultUrl = url
                        showSyncToast("↻", AutoSyncColors.OK, "Re-synced", durationMs = 3000L)
                    } else android.util.Log.d("AutoSync", "verify confirmed $appliedOffset (residual ${result.offsetMs}ms)")
                }
                is AlignResult.NoMatch -> {
                    // Only a NoMatch counts as a miss; other results are just logged.
                    autoSyncVerifyMisses++
                    android.util.Log.d("AutoSync", "verify miss $autoSyncVerifyMisses: $result")
                }
                else -> android.util.Log.d("AutoSync", "verify skipped: $result")
            }
        }
    }

    fun scheduleAutoSyncVerify() {
        cancelAutoSyncVerify()
        if (!isAutoSyncPrefEnabled()) return
        autoSyncVerifyTick = object : Runnable {
            override fun run() {
                maybeRunAutoSyncVerify()
                // Re-post only while this runnable is still the current tick. A cancel or
                // reschedule during the run swaps or nulls the field, which ends this chain.
                if (autoSyncVerifyTick == this) host.externalSubtitleHandler.postDelayed(this, 120_000)
            }
        }
        // The first verify runs 90 s after scheduling, then every 120 s.
        host.externalSubtitleHandler.postDelayed(autoSyncVerifyTick!!, 90_000)
    }

    private fun ensureAutoSyncPill(): LinearLayout {
        // The pill is built once, attached to the content root, and reused.
        autoSyncPill?.let { return it }
        // Pill: progress ring + state label.
        val ring = AutoSyncRingView(activity)
        val label = TextView(activity).apply {
            textSize = 11f; setTextColor(0xEBFFFFFF.toInt())
            typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.BOLD)
            letterSpacing = 0.08f; isSingleLine = true
        }
        val view = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(0xA80C0E12.toInt()); cornerRadius = host.dp(18).toFloat()
                setStroke(host.dp(1), 0x21FFFFFF)
            }
            minimumHeight = host.dp(36)
            setPadding(host.dp(12), 0, host.dp(14), 0)
            elevation = host.dp(240).toFloat()
            // Starts hidden and non-focusable so it never takes focus.
            visibility = View.GONE; isFocusable = false
            addView(ring, LinearLayout.LayoutParams(host.dp(17), host.dp(17)))
            addView(label, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = host.dp(8)
            })
        }
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
            bottomMargin = host.dp(42); rightMargin = host.dp(48)
        }
        view.layoutParams = lp
        activity.findViewById<ViewGroup>(android.R.id.content).addView(view)
        autoSyncPill = view; autoSyncPillRing = ring; autoSyncPillLabel = label
        return view
    }

    /** Cancels a pending auto-hide, closes the announced attempt and hides the pill. */
    private fun hideAutoSyncCard() {
        host.externalSubtitleHandler.removeCallbacks(autoSyncCardHideRunnable)
        stopAutoSyncPillWindow()
        hideAutoSyncPillView()
    }

    private fun hideAutoSyncPillView() {
        autoSyncPillRing?.setPulsing(false)
        val view = autoSyncPill ?: return
        // Already hidden: don't restart the fade.
        if (view.visibility != View.VISIBLE) return
        view.animate().cancel()
        // Becomes GONE only after the fade completes.
        view.animate().alpha(0f).translationY(host.dp(6).toFloat()).setDuration(240).withEndAction { view.visibility = View.GONE }.start()
    }

    private fun openAutoSyncPillWindow() {
        // Clears any previous attempt and its pending dismiss before announcing.
        stopAutoSyncPillWindow()
        autoSyncPillWindowActive = true
        showSyncToast(
            "●", AutoSyncColors.BUSY, "Trying to auto-sync subtitles — this may take a minute, keep watching",
            durationMs = null, uppercase = false,
        )
        autoSyncPillAnnounceShowing = true
        // The announcement auto-dismisses after 5 s unless a toast replaces it first.
        host.externalSubtitleHandler.postDelayed(autoSyncPillAnnounceDismissRunnable, 5000)
    }

    private fun revealAutoSyncPill() {
        val view = autoSyncPill ?: return
        view.animate().cancel()
        if (view.visibility != View.VISIBLE) {
            // When coming from hidden, start transparent and 8 dp lower, then slide up.
            view.alpha = 0f; view.translationY = host.dp(8).toFloat(); view.visibility = View.VISIBLE
        }
        view.animate().alpha(1f).translationY(0f).setDuration(220).start()
    }

    private fun stopAutoSyncPillWindow() {
        host.externalSubtitleHandler.removeCallbacks(autoSyncPillAnnounceDismissRunnable)
        autoSyncPillAnnounceShowing = false
        autoSyncPillWindowActive = false
    }

    /** [glyph] "●" = pulsing progress ring; any other glyph is a result mark shown before the
     *  title in [tint]. [durationMs] hides the pill after that delay; null keeps it up until the
     *  next toast or hideAutoSyncCard(). [uppercase] upper-cases the title. */
    fun showSyncToast(glyph: String, tint: Int, title: String, subtitle: String? = null, durationMs: Long?, uppercase: Boolean = true) {
        host.externalSubtitleHandler.removeCallbacks(autoSyncCardHideRunnable)
        // Clearing this flag makes the pending 5 s announcement dismiss a no-op, so the new toast
        // is not hidden by it.
        autoSyncPillAnnounceShowing = false // a toast replaces the announcement in place
        val view = ensureAutoSyncPill()
        // "●" marks progress. Any other glyph is a result and closes the announced attempt.
        val inProgress = glyph == "●"
        autoSyncPillResultShowing = !inProgress
        if (!inProgress) stopAutoSyncPillWindow()
        autoSyncPillRing?.visibility = if (inProgress) View.VISIBLE else View.GONE
        autoSyncPillRing?.setPulsing(inProgress)
        autoSyncPillRing?.setArcColor(tint)
        // Padding is reset on every toast so each state renders the same.
        view.setPadding(host.dp(12), 0, host.dp(14), 0)
        autoSyncPillLabel?.apply {
            visibility = View.VISIBLE
            val display = if (uppercase) title.uppercase(Locale.ROOT) else title
            if (inProgress) {
                setTextColor(0xEBFFFFFF.toInt())
                letterSpacing = if (uppercase) 0.08f else 0.01f
                setText(display)
            } else {
                // Result: mark and title in the result's color.
                setTextColor(tint)
                letterSpacing = 0.08f
                setText("$glyph  $display")
            }
        }
        // Border: neutral while in progress, tinted for results.
        (view.background as? android.graphics.drawable.GradientDrawable)?.setStroke(
            host.dp(1), if (inProgress) 0x21FFFFFF else (tint and 0x00FFFFFF) or 0x4D000000)
        revealAutoSyncPill()
        if (durationMs != null) host.externalSubtitleHandler.postDelayed(autoSyncCardHideRunnable, durationMs)
    }

    // Aligns the active subtitle to the speech tap in the subtitle scope; quiet runs come from the ladder.
    fun runSubtitleAutoSync(quiet: Boolean = false) {
        // Only one analysis at a time. A second request returns silently, even when not quiet.
        if (autoSyncRunning) return
        val tap = host.speechTap
        val url = host.getActiveExternalSubtitleUrl()
        val cues = if (url != null) SubtitleCueCache.get(url) else null
        // Missing tap or cues: manual runs explain, quiet runs stay silent.
        if (tap == null || cues.isNullOrEmpty()) {
            if (!quiet) showSyncToast("✕", AutoSyncColors.FAIL, "Pick an addon subtitle first", durationMs = 3500L)
            return
        }
        val segments = tap.snapshot()
        // Seconds of speech whose segments carry an anchor.
        val anchoredMs = segments.filter { it.anchorMs != Long.MIN_VALUE }.sumOf { it.durationMs }
        // Truncated toward zero, so 900 ms of anchored speech counts as 0 s.
        val tapSec = (anchoredMs / 1000.0).toInt()
        // The stream counts as unanalyzable only while it is playing with under 1 s anchored and
        // no audio in the last 8 s. When paused, analysis still runs.
        if (tapSec < 1 && host.player?.isPlaying == true && !tap.hasRecentAudio(8000L)) {
            // Quiet runs don't report this.
            if (quiet) return
            showSyncToast("✕", AutoSyncColors.FAIL, "Can't analyze this stream's audio", durationMs = 4000L)
            return
        }
        autoSyncRunning = true
        if (!quiet) showSyncToast("●", AutoSyncColors.BUSY, "Syncing subtitles…", durationMs = null)
        else if (autoSyncPillWindowActive) { showSyncToast("●", AutoSyncColors.BUSY, "Checking…", durationMs = null); autoSyncPillRing?.setArcColor(0xFFFFFFFF.toInt()) }
        host.subtitleScope.launch {
            val startOffset = SubtitleSettings.getSyncOffsetMs(activity)
            val result: AlignResult = try {
                withContext(Dispatchers.Default) {
                    try {
                        alignToSpeech(segments, cues.map { c -> CueSpan(c.startMs + startOffset, c.endMs + startOffset, c.text) })
                    } catch (ce: CancellationException) {
                        throw ce // cancel-safe: never swallow
                    } catch (e: Exception) {
                        Log.e("AutoSync", "analysis failed", e)
                        AlignResult.NoMatch(0)
                    }
                }
            } finally {
                autoSyncRunning = false // every exit path releases the busy flag (incl. cancellation)
            }
            // The active subtitle changed while aligning: don't write to the new one.
            if (host.getActiveExternalSubtitleUrl() != url) {
                Log.d("AutoSync", "active source changed while aligning; skipping write")
                return@launch
            }
            when (result) {
                is AlignResult.Synced -> {
                    // The measured offset is added to the offset read when analysis began. For
                    // example, 0 + 1500 gives 1500 ms.
                    val finalOffset = startOffset + result.offsetMs
                    SubtitleSettings.setSyncOffsetMs(activity, finalOffset)
                    host.applySubtitleSettings()
                    // Verification baseline + result label.
                    autoSyncAppliedOffsetMs = finalOffset
                    autoSyncResultLabel = "✓ ${SubtitleSettings.formatSyncOffset(finalOffset)}"
                    autoSyncResultUrl = url
                    autoSyncVerifyMisses = 0
                    Log.i("AutoSync", "applied ${result.offsetMs}ms -> total ${finalOffset}ms")
                    // Quiet successes toast only when the attempt was announced.
                    if (!quiet || autoSyncPillWindowActive) showSyncToast("✓", AutoSyncColors.OK, "Synced", durationMs = 3000L)
                    // Only ladder successes start periodic verification. A manual success still
                    // updates the baseline that an existing verify tick checks against.
                    if (quiet) scheduleAutoSyncVerify()
                }
                is AlignResult.NoMatch -> {
                    Log.i("AutoSync", "no confident match: $result")
                    if (!quiet) showSyncToast("✕", AutoSyncColors.FAIL, "Couldn't find a reliable match", durationMs = 3500L)
                    else {
                        stopAutoSyncPillWindow()
                        hideAutoSyncPillView(); scheduleAutoSyncVerify()
                    }
                }
                else -> {
                    Log.i("AutoSync", "not applied: $result")
                    if (!quiet) showSyncToast("!", 0xFFFFC43D.toInt(), "Low confidence — not applied", durationMs = 3500L)
                    else {
                        stopAutoSyncPillWindow()
                        hideAutoSyncPillView(); scheduleAutoSyncVerify()
                    }
                }
            }
        }
    }

}
