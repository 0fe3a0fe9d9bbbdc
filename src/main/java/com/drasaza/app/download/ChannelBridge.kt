package com.drasaza.app.download

import io.flutter.plugin.common.EventChannel

/** Holds the Dart side's sink of the download event channel while it listens. */
object ChannelBridge {
    @Volatile
    private var sink: EventChannel.EventSink? = null

    fun setSink(sink: EventChannel.EventSink?) {
        this.sink = sink
    }
}
