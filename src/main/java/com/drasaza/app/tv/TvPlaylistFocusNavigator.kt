package com.drasaza.app.tv

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Objects

/**
 * D-pad navigation inside the playlist RecyclerView: left/right keys move focus
 * between focusable items, and focus is recovered when it leaves the list.
 *
 * `focusRecoveryRunnable` is also written by
 * [TvPlaylistOverlayControllerSetupPlaylistClosure].
 */
internal class TvPlaylistFocusNavigator(
    private val activity: androidx.appcompat.app.AppCompatActivity,
    private val host: TvPlaylistOverlayController.Host,
    private val playlist: TvPlaylistOverlayController,
) {
    /** Set while a focus transfer is in progress. */
    internal var isNavigating = false
    /** Position the in-flight focus transfer is targeting. */
    internal var navigationTargetPosition = -1
    /** Pending focus-recovery callback. Shared across attach/detach listeners. */
    internal var focusRecoveryRunnable: Runnable? = null
    /** Handler that runs the focus-recovery callback. */
    internal val focusRecoveryHandler = Handler(Looper.getMainLooper())

    /**
     * Find the next position to focus starting from [startPosition] in the
     * direction given by [direction] (1 = forward, -1 = backward). For series
     * mode, walks past items whose view type is not 1 until it finds a
     * selectable entry. For movie mode, returns startPosition if it is in range.
     */
    fun findNextFocusablePosition(startPosition: Int, direction: Int): Int {
        playlist.seriesPlaylistAdapter?.let { adapter ->
            var position = startPosition
            val itemCount = adapter.itemCount

            while (position >= 0 && position < itemCount) {
                if (adapter.getItemViewType(position) == 1) {
                    return position
                }
                position += direction
            }
            return -1
        }
        playlist.moviePlaylistAdapter?.let { adapter ->
            val itemCount = adapter.itemCount
            return if (startPosition in 0 until itemCount) startPosition else -1
        }
        return -1
    }

    /**
     * D-pad-style focus move by [direction] entries, skipping non-focusable
     * rows. Falls back to [transferFocusToPosition] when the target row is
     * not laid out or does not take focus.
     */
    fun movePlaylistFocus(direction: Int) {
        isNavigating = true
        val adapter = host.playlistView.adapter
        if (adapter == null) {
            isNavigating = false
            navigationTargetPosition = -1
            return
        }

        val layoutManager = host.playlistView.layoutManager as? LinearLayoutManager
        if (layoutManager == null) {
            isNavigating = false
            navigationTargetPosition = -1
            return
        }

        val currentPosition = when {
            navigationTargetPosition >= 0 -> navigationTargetPosition
            else -> host.playlistView.focusedChild?.let { host.playlistView.getChildAdapterPosition(it) }
                ?: layoutManager.findFirstVisibleItemPosition()
        }

        if (currentPosition == RecyclerView.NO_POSITION) {
            isNavigating = false
            navigationTargetPosition = -1
            return
        }

        val totalItems = adapter.itemCount
        if (direction > 0 && currentPosition >= totalItems - 1) {
            isNavigating = false
            navigationTargetPosition = -1
            return
        }
        if (direction < 0 && currentPosition <= 0) {
            isNavigating = false
            navigationTargetPosition = -1
            return
        }

        var targetPosition = findNextFocusablePosition(currentPosition + direction, direction)

        if (targetPosition == -1 || targetPosition == currentPosition) {
            isNavigating = false
            navigationTargetPosition = -1
            return
        }

        navigationTargetPosition = targetPosition

        val viewHolder = host.playlistView.findViewHolderForAdapterPosition(targetPosition)
        if (viewHolder != null && viewHolder.itemView.parent != null && viewHolder.itemView.isFocusable) {
            val focusSucceeded = viewHolder.itemView.requestFocus()
            // Clear the navigation state after a short delay.
            host.playlistView.postDelayed({
                isNavigating = false
                navigationTargetPosition = -1
            }, 100)
            if (!focusSucceeded) {
                transferFocusToPosition(targetPosition)
            }
        } else {
            transferFocusToPosition(targetPosition)
        }
    }

    /**
     * Wire the playlist-host RecyclerView's key listener and the global
     * focus-change observer.
     */
    fun setupPlaylistNavigation() {
        host.playlistView.setOnKeyListener { _, keyCode, event ->
            // Only left/right are consumed; other keys go on to the activity.
            if (!playlist.playlistVisible) return@setOnKeyListener false
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> false
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    movePlaylistFocus(-1)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    movePlaylistFocus(1)
                    true
                }
                else -> false
            }
        }

        host.playlistView.viewTreeObserver.addOnGlobalFocusChangeListener { oldFocus, newFocus ->
                if (playlist.playlistVisible) {
                    // Focus positions are read here but not used further.
                    oldFocus?.let {
                        if (it.parent == host.playlistView) {
                            val oldPosition = host.playlistView.getChildAdapterPosition(it)
                        }
                    }
                    newFocus?.let {
                        if (it.parent == host.playlistView) {
                            val newPosition = host.playlistView.getChildAdapterPosition(it)
                        }
                    }
                    Objects.toString(newFocus)
                }
            }

        playlist.guideSkin.applyGuideKeyOverride()
    }

    /**
     * Imperatively jump focus to the playlist row at [targetPosition],
     * scrolling it into view first.
     */
    fun transferFocusToPosition(targetPosition: Int) {
        val layoutManager = host.playlistView.layoutManager as? LinearLayoutManager ?: run {
            isNavigating = false
            return
        }

        isNavigating = true
        navigationTargetPosition = targetPosition

        layoutManager.scrollToPositionWithOffset(targetPosition, 100)

        host.playlistView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                host.playlistView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                val viewHolder = host.playlistView.findViewHolderForAdapterPosition(targetPosition)
                if (viewHolder != null && viewHolder.itemView.isFocusable) {
                    val focusSucceeded = viewHolder.itemView.requestFocus()
                    // Clear the navigation state after a short delay.
                    host.playlistView.postDelayed({
                        isNavigating = false
                        navigationTargetPosition = -1
                    }, 50)

                    if (!focusSucceeded) {
                        host.playlistView.postDelayed({
                            host.playlistView.findViewHolderForAdapterPosition(targetPosition)?.itemView?.requestFocus()
                            isNavigating = false
                            navigationTargetPosition = -1
                        }, 50)
                    }
                } else {
                    isNavigating = false
                    navigationTargetPosition = -1

                    ensureFocusInPlaylist()
                }
            }
        })
    }
    fun ensureFocusInPlaylist() {
        if (!playlist.playlistVisible || isNavigating) return
        if (host.playlistView.hasFocus() || host.playlistView.focusedChild != null) return

        val layoutManager = host.playlistView.layoutManager as? LinearLayoutManager ?: return
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        if (firstVisible == RecyclerView.NO_POSITION) return

        if (navigationTargetPosition in firstVisible..lastVisible) {
            val targetHolder = host.playlistView.findViewHolderForAdapterPosition(navigationTargetPosition)
            if (targetHolder != null && targetHolder.itemView.isFocusable) {
                targetHolder.itemView.requestFocus()
                return
            }
        }

        // Centre-out search for the first focusable row near the viewport.
        val center = (firstVisible + lastVisible) / 2
        val maxRadius = lastVisible - firstVisible
        for (radius in 0..maxRadius) {
            for (candidate in intArrayOf(center + radius, center - radius)) {
                if (candidate !in firstVisible..lastVisible) continue
                val target = findNextFocusablePosition(candidate, 1)
                if (target !in firstVisible..lastVisible) continue
                val holder = host.playlistView.findViewHolderForAdapterPosition(target)
                if (holder != null && holder.itemView.isFocusable) {
                    holder.itemView.requestFocus()
                    return
                }
            }
        }
    }
}
