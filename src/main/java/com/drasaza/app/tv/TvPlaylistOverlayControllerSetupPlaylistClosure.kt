package com.drasaza.app.tv

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Child attach/detach listener of the playlist RecyclerView that schedules a
 * focus recovery when a focusable row attaches or a focused row detaches.
 */
internal class TvPlaylistOverlayControllerSetupPlaylistClosure(
    private val controller: TvPlaylistOverlayController,
) : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewAttachedToWindow(view: View) {
        if (!controller.navigator.isNavigating && controller.playlistVisible && view.isFocusable) {
            controller.navigator.focusRecoveryRunnable?.let { controller.navigator.focusRecoveryHandler.removeCallbacks(it) }
            controller.navigator.focusRecoveryRunnable = Runnable {
                if (controller.playlistVisible &&
                    !controller.navigator.isNavigating &&
                    !controller.host.playlistView.hasFocus() &&
                    controller.host.playlistView.focusedChild == null
                ) {
                    controller.navigator.ensureFocusInPlaylist()
                }
            }
            controller.navigator.focusRecoveryHandler.postDelayed(controller.navigator.focusRecoveryRunnable!!, 100)
        }
    }

    override fun onChildViewDetachedFromWindow(view: View) {
        if (view.hasFocus() && controller.playlistVisible && !controller.navigator.isNavigating) {
            controller.navigator.focusRecoveryRunnable?.let { controller.navigator.focusRecoveryHandler.removeCallbacks(it) }
            controller.navigator.focusRecoveryRunnable = Runnable {
                if (controller.playlistVisible &&
                    !controller.navigator.isNavigating &&
                    !controller.host.playlistView.hasFocus() &&
                    controller.host.playlistView.focusedChild == null
                ) {
                    controller.navigator.ensureFocusInPlaylist()
                }
            }
            controller.navigator.focusRecoveryHandler.postDelayed(controller.navigator.focusRecoveryRunnable!!, 100)
        }
    }
}
