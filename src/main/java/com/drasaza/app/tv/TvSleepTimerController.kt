package com.drasaza.app.tv

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.ceil

/**
 * The TV player's sleep timer: stop after a number of minutes, or stop at the end of the current
 * episode. Uses `activity` as the [android.content.Context] for its toasts and reaches the player
 * state through [Host].
 */
class TvSleepTimerController(private val activity: AppCompatActivity, private val host: Host) {

    /** The activity-level state and helpers the sleep timer reaches back into. */
    interface Host {
        var sleepStopLatched: Boolean
        val player: ExoPlayer?
        fun sendProgress(completed: Boolean)
        fun releaseScreenForSleep()
    }

    private val sleepTimerHandler = Handler(Looper.getMainLooper())
    private var sleepTimerRunnable: Runnable? = null

    var sleepTimerMode = SleepTimerMode.OFF
    /** Deadline (elapsedRealtime ms) for a COUNTDOWN timer. */
    private var sleepTimerDeadlineElapsedMs: Long = 0L

    val sleepTimerMinuteOptions = listOf(15, 30, 45, 60, 90)

    /** Fired by the countdown runnable: latch a pause. */
    private fun fireSleepTimer() {
        // cancelSleepTimer() clears the runnable/mode only — it does NOT touch sleepStopLatched, so
        // latching just below is in no way undone by this reset.
        cancelSleepTimer()
        host.sleepStopLatched = true
        host.player?.pause()
        host.sendProgress(false)
        // Let the screen time out once playback has stopped.
        host.releaseScreenForSleep()
        Toast.makeText(activity, "Sleep timer ended — paused", Toast.LENGTH_LONG).show()
    }

    /** Whole minutes remaining on a COUNTDOWN timer (rounded up so 0.4 min shows as "1 min"). */
    private fun sleepTimerMinutesLeft(): Int {
        if (sleepTimerMode != SleepTimerMode.COUNTDOWN) return 0
        val msLeft = sleepTimerDeadlineElapsedMs - SystemClock.elapsedRealtime()
        return if (msLeft <= 0) 0 else ceil(msLeft / 60_000.0).toInt()
    }

    /** Arms the timer to stop at the end of the current episode instead of after a fixed time. */
    fun armSleepAtEndOfItem() {
        cancelSleepTimer()
        sleepTimerMode = SleepTimerMode.END_OF_ITEM
        Toast.makeText(
            activity,
            "Sleep timer: stopping at the end of this episode",
            Toast.LENGTH_SHORT,
        ).show()
    }

    fun cancelSleepTimer(showToast: Boolean = false) {
        sleepTimerRunnable?.let { sleepTimerHandler.removeCallbacks(it) }
        sleepTimerRunnable = null
        sleepTimerMode = SleepTimerMode.OFF
        sleepTimerDeadlineElapsedMs = 0L
        if (showToast) {
            Toast.makeText(activity, "Sleep timer off", Toast.LENGTH_SHORT).show()
        }
    }

    fun sleepTimerValueLabel(): String = when (sleepTimerMode) {
        SleepTimerMode.OFF -> "Off"
        SleepTimerMode.END_OF_ITEM -> "End of episode"
        SleepTimerMode.COUNTDOWN -> "${sleepTimerMinutesLeft()} min"
    }

    /** Starts a countdown that pauses playback after [minutes]. */
    fun startSleepCountdown(minutes: Int) {
        cancelSleepTimer() // replace any existing timer
        val delayMs = minutes * 60_000L
        sleepTimerMode = SleepTimerMode.COUNTDOWN
        sleepTimerDeadlineElapsedMs = SystemClock.elapsedRealtime() + delayMs
        val runnable = Runnable { fireSleepTimer() }
        sleepTimerRunnable = runnable
        sleepTimerHandler.postDelayed(runnable, delayMs)
        Toast.makeText(activity, "Sleep timer set for $minutes minutes", Toast.LENGTH_SHORT).show()
    }
}
