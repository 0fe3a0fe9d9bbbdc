package com.drasaza.app.tv

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.bumptech.glide.Glide

private const val UP_NEXT_MIN_DURATION_MS = 5 * 60 * 1000L
private const val UP_NEXT_THRESHOLD_MS = 25_000L
private const val UP_NEXT_TICK_MS = 500L

/**
 * Auto-advance card controller: shows the "up next" card near the end of an
 * item, counts down while it is visible and starts the next item when the
 * countdown runs out.
 *
 * The host stays the source of truth for playlist, shuffle and IPTV state and
 * performs the actual playback call; this class only owns the card UI, its
 * countdown/visibility state and the should-show/should-fire conditions.
 */
class TvUpNextController(
    private val activity: AppCompatActivity,
    private val host: Host
) {
    /**
     * What "up next" auto-advance needs from the host:
     *  - [currentIndex]: read for the "Dismiss" capture and the next-playable pick;
     *  - [payload]: playlist items, used to preview the target item's title,
     *    season/episode label and artwork;
     *  - [player]: the ExoPlayer, for position/duration/playback-state reads;
     *  - [isCleanPlaybackState]: the card is only shown and kept while this is true;
     *  - [isIptvMode]/[isStremioTvMode]: both block auto-advance;
     *  - [continuousShuffleEnabled] [canShuffleWholeShow] [pickShuffleIndex]
     *    [getNextPlayableIndex]: choose between a shuffle pick and the next item;
     *  - [isAutoAdvancing]: set to `true` before [playItem] when the countdown fires;
     *  - [playItem]: starts playback of the chosen item.
     *  - [sleepTimerController]: a timer set to the end of the item blocks auto-advance.
     */
    interface Host {
        val currentIndex: Int
        val payload: PlaybackPayload?
        val player: ExoPlayer?
        val isCleanPlaybackState: Boolean
        val isIptvMode: Boolean
        val isStremioTvMode: Boolean
        val continuousShuffleEnabled: Boolean
        fun canShuffleWholeShow(): Boolean
        fun pickShuffleIndex(): Int?
        fun getNextPlayableIndex(fromIndex: Int): Int?
        var isAutoAdvancing: Boolean
        fun playItem(index: Int)
        val sleepTimerController: TvSleepTimerController
    }

    private var upNextDismissedForIndex: Int = -1
    lateinit var upNextCard: View
    lateinit var upNextTitle: TextView
    lateinit var upNextCountdown: TextView
    lateinit var upNextPoster: ImageView
    private var upNextTargetIndex: Int? = null
    var upNextVisible: Boolean = false
    val upNextHandler: Handler = Handler(Looper.getMainLooper())
    // Updates the countdown every 500ms while the card is shown and fires the advance near the end.
    private val upNextTicker: Runnable = object : Runnable {
        override fun run() {
            val p = host.player
            val target = upNextTargetIndex
            val duration = p?.duration ?: 0L
            if (p == null || target == null || duration <= 0) {
                hideUpNextCard()
                return
            }
            // If state changed away from clean, hide and stop
            if (!host.isCleanPlaybackState) {
                hideUpNextCard()
                return
            }
            val pos = p.currentPosition
            val remaining = duration - pos
            if (remaining > 30_000) {
                hideUpNextCard()
                return
            }
            if (remaining <= 750) {
                // Autoplay now
                triggerUpNext()
                return
            }
            val secs = ((remaining + 999) / 1000).toInt()
            upNextCountdown.text = "Starting in ${secs}s"
            upNextHandler.postDelayed(this, UP_NEXT_TICK_MS)
        }
    }

    private fun showUpNextCard(nextIndex: Int) {
        val payload = host.payload ?: return
        if (nextIndex < 0 || nextIndex >= payload.items.size) return
        val item = payload.items[nextIndex]
        upNextTargetIndex = nextIndex
        // Set title/subtitle preview
        val label = item.seasonEpisodeLabel()
        val title = if (label.isNotEmpty()) "$label \u00b7 ${item.title}" else item.title
        upNextTitle.text = title
        // Load poster if available
        val artwork = item.artwork
        if (!artwork.isNullOrEmpty()) {
            upNextPoster.visibility = View.VISIBLE
            Glide.with(activity).load(artwork).into(upNextPoster)
        } else {
            upNextPoster.visibility = View.GONE
        }
        upNextVisible = true
        upNextCard.visibility = View.VISIBLE
        upNextCard.alpha = 0f
        upNextCard.translationX = 40f
        upNextCard.animate().alpha(1f).translationX(0f).setDuration(220).start()
        upNextHandler.removeCallbacks(upNextTicker)
        upNextHandler.post(upNextTicker)
    }

    fun dismissUpNext() {
        upNextDismissedForIndex = host.currentIndex
        hideUpNextCard()
    }

    fun hideUpNextCard() {
        upNextHandler.removeCallbacks(upNextTicker)
        upNextTargetIndex = null
        if (!upNextVisible) {
            upNextCard.visibility = View.GONE
            return
        }
        upNextVisible = false
        upNextCard.animate().alpha(0f).translationX(40f).setDuration(160).withEndAction {
            upNextCard.visibility = View.GONE
            upNextCard.translationX = 0f
        }.start()
    }

    fun maybeShowUpNext() {
        // Gate by clean playback state
        if (upNextVisible) return
        if (host.continuousShuffleEnabled && host.canShuffleWholeShow()) return
        // Live channels (IPTV and Stremio TV) never arm the countdown.
        if (host.isIptvMode || host.isStremioTvMode) return
        if (upNextDismissedForIndex == host.currentIndex) return
        // A sleep timer set to the end of this item stops there, so nothing is queued after it.
        if (host.sleepTimerController.sleepTimerMode == SleepTimerMode.END_OF_ITEM) return
        if (!host.isCleanPlaybackState) return
        val p = host.player ?: return
        if (p.playbackState != Player.STATE_READY || !p.isPlaying) return
        val duration = p.duration
        if (duration <= UP_NEXT_MIN_DURATION_MS) return // skip short items (<=5m)
        val remaining = duration - p.currentPosition
        if (remaining in 1..UP_NEXT_THRESHOLD_MS) {
            // Compute target index:
            // - If shuffle mode ON -> pick a real shuffle pick for preview
            // - Else -> canonical next playable
            val target = when {
                host.continuousShuffleEnabled -> host.pickShuffleIndex()
                else -> host.getNextPlayableIndex(host.currentIndex)
            }
            if (target != null) showUpNextCard(target)
        }
    }

    fun triggerUpNext() {
        val nextIndex = upNextTargetIndex
        if (nextIndex == null) return
        host.isAutoAdvancing = true
        host.playItem(nextIndex)
    }
}
