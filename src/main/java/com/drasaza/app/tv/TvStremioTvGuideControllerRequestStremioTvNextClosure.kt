/*
 * Handles the reply to a Stremio TV next-item request. Each callback first drops replies whose
 * token no longer matches the controller's switch token, then continues on the UI thread. A reply
 * with a non-empty url plays the item and hides the next overlay 1.5 seconds later. Other replies
 * clear the in-progress flag, hide the overlay and finish the activity when finishOnFailure is
 * set.
 */
package com.drasaza.app.tv

import android.view.View
import android.widget.Toast
import io.flutter.plugin.common.MethodChannel

/**
 * MethodChannel.Result for the next-item request of a Stremio TV channel.
 * Replies that belong to an outdated switch token are ignored.
 */
class TvStremioTvGuideControllerRequestStremioTvNextClosure(
    private val token: Int,
    private val controller: TvStremioTvGuideController,
    private val finishOnFailure: Boolean,
    private val channel: StremioTvGuideChannel
) : MethodChannel.Result {

    override fun success(result: Any?) {
        // A reply from an earlier switch returns here, leaving stremioTvNextInProgress and the
        // overlay untouched.
        if (token != controller.stremioTvSwitchToken) return
        controller.activity.runOnUiThread(
            Runnable {
                controller.stremioTvNextInProgress = false
                // A result that is not a map becomes null, so it takes the unavailable path below.
                val response = result as? Map<String, Any?>
                val url = response?.get("url") as? String
                // A missing url, a non-string url and an empty url such as {"url": ""} are all
                // treated as unavailable.
                if (response == null || url.isNullOrEmpty()) {
                    controller.host.hideNextOverlay()
                    Toast.makeText(controller.activity, "Next item unavailable", Toast.LENGTH_SHORT).show()
                    if (finishOnFailure) controller.activity.finish()
                    return@Runnable
                }
                // If title is absent or not a string, the channel name is shown instead.
                val title = (response["title"] as? String) ?: channel.name
                controller.host.nextText.setText(title)
                controller.host.nextSubtext.visibility = View.GONE
                controller.host.playStremioTvPlaybackMap(channel, response, url, title, false)
                // The overlay stays up for 1500 ms after playback starts, so the new title remains
                // visible for that time.
                controller.host.progressHandler.postDelayed(
                    { hideNextOverlayOnSuccess(controller) },
                    1500L
                )
            }
        )
    }

    override fun error(errorCode: String, message: String?, details: Any?) {
        if (token != controller.stremioTvSwitchToken) return
        controller.activity.runOnUiThread {
            resetNextOnError(controller, message, finishOnFailure)
        }
    }

    override fun notImplemented() {
        if (token != controller.stremioTvSwitchToken) return
        controller.activity.runOnUiThread {
            resetNextOnNotImplemented(controller, finishOnFailure)
        }
    }

    companion object {
        private fun resetNextOnError(
            controller: TvStremioTvGuideController,
            message: String?,
            finishOnFailure: Boolean
        ) {
            controller.stremioTvNextInProgress = false
            controller.host.hideNextOverlay()
            // A null message falls back to the generic text.
            Toast.makeText(controller.activity, message ?: "Failed to load next item", Toast.LENGTH_SHORT).show()
            if (finishOnFailure) controller.activity.finish()
        }

        private fun hideNextOverlayOnSuccess(controller: TvStremioTvGuideController) {
            controller.host.hideNextOverlay()
        }

        /**
         * Unlike the error path, this shows no toast.
         */
        private fun resetNextOnNotImplemented(
            controller: TvStremioTvGuideController,
            finishOnFailure: Boolean
        ) {
            controller.stremioTvNextInProgress = false
            controller.host.hideNextOverlay()
            if (finishOnFailure) controller.activity.finish()
        }
    }
}
