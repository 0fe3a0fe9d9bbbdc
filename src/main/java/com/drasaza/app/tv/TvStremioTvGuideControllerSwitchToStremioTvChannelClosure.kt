/*
 * Handles the Flutter reply to a Stremio TV channel switch, acting only while
 * controller.stremioTvSwitchToken still equals the token captured for this request. An accepted
 * reply runs on the UI thread and clears stremioTvChannelSwitchInProgress. A success with a
 * non-empty url hands the response to host.playStremioTvPlaybackMap. A missing url, an error or
 * notImplemented undo the switch and redraw the channel list.
 */
package com.drasaza.app.tv

import android.util.Log
import android.widget.Toast
import io.flutter.plugin.common.MethodChannel

/**
 * MethodChannel.Result for a Stremio TV channel switch.
 * On failure the previously current channel is marked current again.
 */
class TvStremioTvGuideControllerSwitchToStremioTvChannelClosure(
    private val token: Int,
    private val controller: TvStremioTvGuideController,
    private val channel: StremioTvGuideChannel,
    private val previousCurrent: StremioTvGuideChannel?
) : MethodChannel.Result {

    override fun success(result: Any?) {
        // A changed token means a newer switch was started, so this stale reply returns without
        // touching flags that the newer switch now owns.
        if (token != controller.stremioTvSwitchToken) {
            val currentToken = controller.stremioTvSwitchToken
            return
        }
        controller.activity.runOnUiThread {
            completeChannelSwitch(controller, result, channel, previousCurrent)
        }
    }

    override fun error(errorCode: String, message: String?, details: Any?) {
        if (token != controller.stremioTvSwitchToken) return
        Log.e("AndroidTvPlayer", "channel switch error: $errorCode - $message")
        controller.activity.runOnUiThread {
            revertChannelOnError(controller, message, channel, previousCurrent)
        }
    }

    override fun notImplemented() {
        if (token != controller.stremioTvSwitchToken) return
        controller.activity.runOnUiThread {
            revertChannelOnNotImplemented(controller, channel, previousCurrent)
        }
    }

    companion object {
        private fun completeChannelSwitch(
            controller: TvStremioTvGuideController,
            result: Any?,
            channel: StremioTvGuideChannel,
            previousCurrent: StremioTvGuideChannel?
        ) {
            controller.stremioTvChannelSwitchInProgress = false
            val response = result as? Map<String, Any?>
            val url = response?.get("url") as? String
            // A null or non-map result, or a url that is absent, not a String or empty, all take
            // this failure path.
            if (response == null || url.isNullOrEmpty()) {
                Log.e("AndroidTvPlayer", "channel switch returned null URL")
                Toast.makeText(controller.activity, "Channel switch failed", Toast.LENGTH_SHORT).show()
                channel.switchingChannel = false
                channel.current = false
                previousCurrent?.current = true
                // The whole list is redrawn because two rows change: the failed channel and the
                // restored previous one.
                controller.stremioTvChannelAdapter?.notifyDataSetChanged()
                return
            }
            // The channel name is used when the response has no String title.
            val title = (response["title"] as? String) ?: channel.name
            controller.host.playStremioTvPlaybackMap(channel, response, url, title, true)
        }

        private fun revertChannelOnError(
            controller: TvStremioTvGuideController,
            message: String?,
            channel: StremioTvGuideChannel,
            previousCurrent: StremioTvGuideChannel?
        ) {
            controller.stremioTvChannelSwitchInProgress = false
            // The toast shows the raw message, which is printed as "null" when Flutter sent none.
            Toast.makeText(controller.activity, "Channel switch failed: $message", Toast.LENGTH_SHORT).show()
            channel.switchingChannel = false
            channel.current = false
            previousCurrent?.current = true
            controller.stremioTvChannelAdapter?.notifyDataSetChanged()
        }

        private fun revertChannelOnNotImplemented(
            controller: TvStremioTvGuideController,
            channel: StremioTvGuideChannel,
            previousCurrent: StremioTvGuideChannel?
        ) {
            // Unlike the error path, this path reverts without logging or showing a toast.
            controller.stremioTvChannelSwitchInProgress = false
            channel.switchingChannel = false
            channel.current = false
            previousCurrent?.current = true
            controller.stremioTvChannelAdapter?.notifyDataSetChanged()
        }
    }
}
