package com.drasaza.app.tv

import android.app.AlarmManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.drasaza.app.MainActivity
import com.drasaza.app.profiles.ProfilePreferenceProjection
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowStatFs
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.concurrent.thread

/** Streams served on this machine: `/<name>-<seconds>s.wav` is that many seconds of silent PCM; anything else is 404. */
class StreamServer : Closeable {
    private val socket = ServerSocket(0, 16, InetAddress.getLoopbackAddress())
    val baseUrl = "http://127.0.0.1:${socket.localPort}"
    val requests = mutableListOf<String>()
    /** Other paths: served as the stream at the mapped path ("/…"), as the mapped text, or held unanswered (null: a stalled stream). */
    val routes = mutableMapOf<String, String?>()

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { serve(it) } }
            }
        }
    }

    private fun serve(client: java.net.Socket) {
        val request = client.getInputStream().bufferedReader().readLine() ?: return
        val asked = request.split(" ").getOrElse(1) { "/" }
        synchronized(requests) { requests.add(asked) }
        if (asked in routes && routes[asked] == null) return run { while (!socket.isClosed) Thread.sleep(50) }
        val path = routes[asked] ?: asked
        val seconds = Regex("-(\\d+)s\\.wav$").find(path)?.groupValues?.get(1)?.toInt()
        val out = client.getOutputStream()
        if (!path.startsWith("/")) {
            out.write("HTTP/1.1 200 OK\r\nContent-Length: ${path.length}\r\nConnection: close\r\n\r\n$path".toByteArray())
            return
        }
        if (seconds == null) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        val body = wav(seconds)
        out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
        runCatching { out.write(body) }
    }

    private fun wav(seconds: Int): ByteArray {
        val rate = 4000
        val data = rate * 2 * seconds
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data)
        }.array()
    }

    override fun close() = socket.close()
}

/** Plays the Dart side: answers the player's calls from [answers] (a value, or a function of the call) and keeps every call it got. */
class DartSide(private val answers: Map<String, Any?> = emptyMap()) {
    val calls = mutableListOf<MethodCall>()
    lateinit var launcher: MainActivity

    fun start(): MainActivity {
        launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        launcher.flutterEngine!!.dartExecutor.binaryMessenger.setDartHandler(MainActivity.TV_PLAYER_CHANNEL) { call, result ->
            calls.add(call)
            @Suppress("UNCHECKED_CAST")
            val answer = answers[call.method].let { if (it is Function1<*, *>) (it as (MethodCall) -> Any?)(call) else it }
            val error = (answer as? Map<*, *>)?.get("error") as? String // {"error": CODE, "message": …} answers an error
            if (call.method !in answers) result.notImplemented()
            else if (error != null) result.error(error, (answer as Map<*, *>)["message"] as? String, null) else result.success(answer)
        }
        return launcher
    }

    fun callsOf(method: String) = calls.filter { it.method == method }

    /** Calls the app's handler as the Dart side does; the answer, or the error code, or "notImplemented". */
    fun call(method: String, arguments: Any?): Any? {
        var answer: Any? = null
        launcher.flutterEngine!!.dartExecutor.binaryMessenger.callFromDart(
            MainActivity.TV_PLAYER_CHANNEL, method, arguments,
            object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result ?: "ok" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
                override fun notImplemented() { answer = "notImplemented" }
            },
        )
        return answer
    }

    /** Opens the player as the Dart side does, and starts the activity that the launcher asked for. */
    fun openPlayer(payload: Map<String, Any?>): ActivityController<AndroidTvTorrentPlayerActivity> {
        val answer = call("openPlayer", payload)
        check(answer == "ok") { "openPlayer answered $answer" }
        val intent: Intent = shadowOf(launcher).nextStartedActivity
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false) // a TV is never in touch mode: its windows take focus
        return Robolectric.buildActivity(AndroidTvTorrentPlayerActivity::class.java, intent).setup()
    }
}

/** Runs the main looper, letting the player's loader threads finish, until [done] or [timeoutMs] of real time. */
fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(10)
    }
    return done()
}

/** Lets [ms] of the device's time pass on the main looper. */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Robolectric's Activity.getCurrentFocus reads the shadow's field: keeps it in step with the window's focus, as on a device. */
fun AndroidTvTorrentPlayerActivity.trackFocus() = window.decorView.run {
    shadowOf(this@trackFocus).setCurrentFocus(findFocus())
    viewTreeObserver.addOnGlobalFocusChangeListener { _, now -> shadowOf(this@trackFocus).setCurrentFocus(now) }
}

/** The window in front, which the remote's keys reach: a shown dialog's, else the player's. */
val AndroidTvTorrentPlayerActivity.frontWindow: Window get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: window

fun AndroidTvTorrentPlayerActivity.press(keyCode: Int) {
    val front = frontWindow
    val handled = front.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    // An arrow that nothing took moves the focus, as the view root does on a device.
    val direction = mapOf(KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
        KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN)[keyCode]
    if (!handled && direction != null) front.decorView.findFocus()?.focusSearch(direction)?.requestFocus(direction)
    shadowOf(Looper.getMainLooper()).idle() // a frame passes between a key's down and up, as on a remote
    front.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    shadowOf(Looper.getMainLooper()).idle()
}

/** The active profile's preferences, as the Dart side projects them; `device.<key>` strings are the device's. */
fun profile(vararg prefs: Pair<String, Any?>) {
    val (device, own) = prefs.partition { it.first.startsWith("device.") }
    val projection = JSONObject(mapOf("activeProfileId" to "p", "profiles" to mapOf("p" to mapOf("prefs" to own.toMap()))))
    RuntimeEnvironment.getApplication().getSharedPreferences(ProfilePreferenceProjection.PREFS, 0).edit()
        .apply { device.forEach { (key, value) -> putString(key, value as String) } }
        .putString(ProfilePreferenceProjection.KEY_PROFILES, projection.toString()).commit()
}

/**
 * The host's part for services and alarms: fires the alarms due by [now], destroys the services that stopped
 * themselves, and creates and starts each service that the app asked to start, as Android does.
 */
class ServiceHost {
    init {
        ShadowAlarmManager.setCanScheduleExactAlarms(true) // the user allowed the app's exact alarms ("Alarms & reminders")
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20) // the storage has 4 GB free
    }
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0

    /** The fired alarms' intents. */
    fun run(now: Long): List<Intent> {
        val app = RuntimeEnvironment.getApplication()
        val due = shadowOf(app.getSystemService(AlarmManager::class.java))
            .run { scheduledAlarms.filter { it.triggerAtTime <= now }.onEach(::fireAlarm) }
        shadowOf(Looper.getMainLooper()).idle() // the alarms' broadcasts arrive
        services.values.removeIf { shadowOf(it.get()).isStoppedBySelf.also { stopped -> if (stopped) it.destroy() } }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                .withIntent(intent).startCommand(0, ++startId)
        }
        return due.map { shadowOf(it.operation).savedIntent }
    }
}

/** The texts the screen shows: every shown, non-empty TextView. */
fun View.visibleTexts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOfNotNull(text?.toString()?.takeIf { it.isNotBlank() })
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).visibleTexts() }
    else -> emptyList()
}

/** JSON as the Dart side's codec delivers it: maps, lists and plain values. */
fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
}
