/*
 * Runs one subtitle alignment for a TvAutoSyncController and writes the outcome into its shared
 * state: autoSyncRunning, the remembered result label and URL, autoSyncLadderDone and
 * autoSyncAppliedOffsetMs. Control goes from cue conversion to background alignment, then clears
 * the running flag, hides the auto pill, checks that the subtitle is still active and finally
 * branches on the result. A synced result is saved through SubtitleSettings before the host
 * re-applies settings and a verification run is scheduled.
 */
package com.drasaza.app.tv

import android.util.Log
import com.drasaza.app.util.AlignResult
import com.drasaza.app.util.CueSpan
import com.drasaza.app.util.FeatureSegment
import com.drasaza.app.util.SubtitleAligner
import com.drasaza.app.util.SubtitleCue
import com.drasaza.app.util.SubtitleSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Converts the cues, aligns them off the main thread and reacts to the outcome:
 * applied ([AlignResult.Synced]), drifting ([AlignResult.Drift]), no match
 * ([AlignResult.NoMatch]) or not enough audio yet ([AlignResult.NotEnoughAudio]).
 * The running flag is always cleared; a result for a subtitle that is no longer
 * active is not applied.
 */
internal suspend fun TvAutoSyncController.runSubtitleAutoSync(
    rawCues: List<SubtitleCue>,
    auto: Boolean,
    url: String,
    segments: List<FeatureSegment>
) {
    // Stores the label together with the URL it belongs to, so the label stays tied to the
    // subtitle it was computed for.
    fun remember(label: String) {
        autoSyncResultLabel = label
        autoSyncResultUrl = url
    }

    // Cancellation is rethrown so the coroutine still stops. Any other aligner failure is logged
    // and becomes NoMatch(0). The finally block clears the running flag on every path,
    // cancellation included.
    val result = try {
        val cues = rawCues.map { CueSpan(it.startMs, it.endMs, it.text) }
        withContext(Dispatchers.Default) {
            SubtitleAligner.alignTiered(segments, cues)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Log.e("AutoSync", "aligner failed", e)
        AlignResult.NoMatch(0)
    } finally {
        autoSyncRunning = false
    }
    // Only automatic runs close the pill, and only while its window is active.
    if (auto && autoSyncPillWindowActive) hideAutoSyncPillView()
    // A late result only applies to the subtitle it was computed for.
    if (host.activeExternalSubtitleUrl != url) {
        // A manual run says why nothing happened. An automatic run ends silently.
        if (!auto) showSyncToast("\u25cf", -8659713, "Subtitle changed \u2014 try again", durationMs = 3000L)
        return
    }
    when (result) {
        is AlignResult.Synced -> {
            // Synced and Drift set this flag. NoMatch and NotEnoughAudio leave it unchanged.
            autoSyncLadderDone = true
            SubtitleSettings.setSyncOffsetMs(activity, result.offsetMs)
            host.applySubtitleSettings()
            // The applied offset is recorded before the verification run is scheduled.
            autoSyncAppliedOffsetMs = result.offsetMs
            scheduleAutoSyncVerify()
            val s = SubtitleSettings.formatSyncOffset(result.offsetMs)
            remember("\u2713 $s")
            showSyncToast("\u2713", -8200019, "Subtitles synced", durationMs = 3000L)
        }
        is AlignResult.Drift -> {
            autoSyncLadderDone = true
            remember("drifting")
            showSyncToast("\u2715", -1523589, "Subs drift on this file", "Try another subtitle", 4500L)
        }
        is AlignResult.NoMatch -> {
            remember("no match")
            if (auto) {
                // Automatic failures show a toast only when autoSyncLadderIdx has reached the
                // ladder size. For example, with three ladder steps and an index of 3 the toast
                // appears, while earlier steps stay silent.
                if (autoSyncLadderIdx >= autoSyncLadderSec.size)
                    showSyncToast("\u2715", -1523589, "Couldn't sync automatically",
                        "Switch subs, or adjust in Subtitles \u2192 Timing", 5000L)
            } else {
                showSyncToast("\u2715", -1523589, "No confident match",
                    "Adjust in Subtitles \u2192 Timing", 4500L)
            }
        }
        is AlignResult.NotEnoughAudio -> {
            // For example, analyzedSec 20 gives the label "20s heard".
            remember("${result.analyzedSec}s heard")
            if (auto) {
                if (autoSyncLadderIdx >= autoSyncLadderSec.size)
                    showSyncToast("\u2715", -1523589, "Couldn't sync automatically",
                        "Switch subs, or adjust in Subtitles \u2192 Timing", 5000L)
            } else {
                showSyncToast("\u25cf", -8659713, "Keep watching a little, then try again", durationMs = 3500L)
            }
        }
    }
}
