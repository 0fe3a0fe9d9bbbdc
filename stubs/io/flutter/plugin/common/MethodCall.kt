// Stand-in for Flutter's MethodCall (the Flutter engine can't be had here): a method name and its arguments.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        is Map<*, *> -> arguments[key] as T?
        is org.json.JSONObject -> arguments.opt(key) as T?
        else -> null
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T? = arguments as T?

    fun hasArgument(key: String): Boolean = when (arguments) {
        is Map<*, *> -> arguments.containsKey(key)
        is org.json.JSONObject -> arguments.has(key)
        else -> false
    }
}
