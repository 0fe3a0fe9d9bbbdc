/*
 * Passes the event sink to ChannelBridge when the Flutter event channel starts listening, and
 * clears it on cancel.
 */
package com.drasaza.app

import com.drasaza.app.download.ChannelBridge
import io.flutter.plugin.common.EventChannel

class ChannelSinkHandler : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        ChannelBridge.setSink(events)
    }

    override fun onCancel(arguments: Any?) {
        ChannelBridge.setSink(null)
    }
}
