package com.drasaza.app

import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command (README): starts the launcher under Robolectric and plays the Dart side of
 * the run file given by -Drun=FILE: `{"calls": [{"channel", "method", "arguments"}]}`, printing
 * what each call answers.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val runFile = JSONObject(File(System.getProperty("run") ?: error("give -Drun=FILE")).readText())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        println("Started ${activity.javaClass.simpleName}")
        val calls = runFile.optJSONArray("calls") ?: JSONArray()
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val method = call.getString("method")
            messenger.callFromDart(call.getString("channel"), method, plain(call.opt("arguments")), object : MethodChannel.Result {
                override fun success(result: Any?) = println("$method -> success($result)")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$method -> error($errorCode, $errorMessage)")
                override fun notImplemented() = println("$method -> not implemented")
            })
            ShadowLooper.idleMainLooper()
        }
    }

    /** JSON as the Dart side's codec delivers it: maps, lists and plain values. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
