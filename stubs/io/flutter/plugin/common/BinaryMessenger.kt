// Stand-in for Flutter's BinaryMessenger (the Flutter engine can't be had here). It carries method
// calls between the app's native handlers and the Dart side's handlers, by channel name; runs and
// tests play the Dart side by registering its handlers here. It answers nothing by itself.
package io.flutter.plugin.common

import android.os.Handler
import android.os.Looper

open class BinaryMessenger {
    private val main = Handler(Looper.getMainLooper())
    internal val appHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
    private val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's handler for calls that native code sends on [channel]. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    /** A call from the Dart side to the app's handler on [channel]; unhandled, as Flutter, it is not implemented. */
    fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = appHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** The Dart side listens to the event channel [channel]; events reach [sink]. */
    fun listenFromDart(channel: String, arguments: Any?, sink: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(arguments, sink)
    }

    fun cancelFromDart(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }

    internal fun sendToDart(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        // Replies come back on the main thread after the call, as with the engine.
        main.post {
            val handler = dartHandlers[channel]
            if (handler == null) result?.notImplemented()
            else handler.onMethodCall(call, result ?: MethodChannel.IgnoredResult)
        }
    }
}
