// Stand-in for Flutter's MethodChannel (the Flutter engine can't be had here): see BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    internal object IgnoredResult : Result {
        override fun success(result: Any?) = Unit
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
        override fun notImplemented() = Unit
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.appHandlers.remove(name) else messenger.appHandlers[name] = handler
    }

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        // Unlike Flutter, whose channel encodes the call with its codec before sending, this stub
        // passes the MethodCall object itself to sendToDart.
        messenger.sendToDart(name, MethodCall(method, arguments), callback)
    }
}
