package com.drasaza.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.KeyEvent
import androidx.media3.common.Player
import com.drasaza.app.tv.AndroidTvTorrentPlayerActivity
import com.drasaza.app.tv.DartSide
import com.drasaza.app.tv.ServiceHost
import com.drasaza.app.tv.StreamServer
import com.drasaza.app.tv.advance
import com.drasaza.app.tv.frontWindow
import com.drasaza.app.tv.plain
import com.drasaza.app.tv.press
import com.drasaza.app.tv.profile
import com.drasaza.app.tv.runUntil
import com.drasaza.app.tv.trackFocus
import com.drasaza.app.tv.visibleTexts
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start command (README): runs the app under Robolectric as a TV would, on the run file given
 * by -Drun=FILE. Its keys:
 * - `prefs`: the active profile's preferences, as the Dart side projects them (subtitle language, skip segments, ...);
 *   `device.<key>` strings are the device-wide ones (`device.recording_output_v1`: the recordings folder).
 * - `routes`: paths that the stream server serves as another stream (a path "/…"), as text, or holds unanswered (null).
 * - `answers`: what the Dart side answers to each method the player calls; `{"error": CODE, "message": …}` answers an error.
 * - `calls`: steps before the player opens.
 * - `payload`: opens the TV player through the launcher's channel, as the Dart side does; then `waitMs` passes (2000).
 * - `keys`: steps after the player opened.
 * A step is a remote key (`{"key": "DPAD_DOWN"}`, to a shown dialog if there is one) or a Dart-side call
 * (`{"call": METHOD, "arguments": …}`, to the launcher's channel or to `channel`), then `waitMs` of the device's time
 * (500); with `"realTime": true` that time passes in real time as well, for code that times itself with
 * System.currentTimeMillis (the PikPak retry loop). In the file, `{server}` is the address of a stream server on this
 * machine (`/<name>-<seconds>s.wav`), `{target}` the absolute path of target/, and `{now}`, `{now+MS}`, `{now-MS}` this
 * machine's time in ms (a number). The TV leaves touch mode, so its windows hold focus. Services that the app starts are
 * created and started as Android does, on a storage with room; alarms (exact ones allowed) fire as they come due by
 * the run's clock, this machine's clock plus the device's time that the waits let pass. After each step it prints a
 * call's answer, the focused view, the screen's texts, the latest toast, whether the player is finishing, the alarms
 * set and each new notification; at the end also what plays (for IPTV the channel's name and URL) and what the Dart
 * side was asked, and it saves a screenshot to target/player-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class Start {
    @Test
    fun run() {
        val server = StreamServer()
        val runFile = JSONObject(File(System.getProperty("run") ?: error("give -Drun=FILE")).readText().replace("{server}", server.baseUrl)
            .replace("{target}", File("target").absolutePath)
            .replace(Regex("\\{now([+-]\\d+)?\\}")) { (System.currentTimeMillis() + (it.groupValues[1].toLongOrNull() ?: 0)).toString() })
        @Suppress("UNCHECKED_CAST") fun map(key: String) = plain(runFile.optJSONObject(key) ?: JSONObject()) as Map<String, Any?>
        if (runFile.has("prefs")) profile(*map("prefs").toList().toTypedArray())
        @Suppress("UNCHECKED_CAST") server.routes += map("routes") as Map<String, String?>
        val dart = DartSide(map("answers"))
        val launcher = dart.start()
        val messenger = launcher.flutterEngine!!.dartExecutor.binaryMessenger
        println("Started ${launcher.javaClass.simpleName}")
        val host = ServiceHost()
        val alarms = shadowOf(launcher.getSystemService(AlarmManager::class.java))
        fun clock() = System.currentTimeMillis() + SystemClock.uptimeMillis() // the run's clock
        val notifications = mutableSetOf<String>()
        var player: AndroidTvTorrentPlayerActivity? = null
        fun wait(step: JSONObject, ms: Long) {
            if (step.optBoolean("realTime")) runUntil(step.optLong("waitMs", ms)) { advance(10); false }
            else { runUntil(200) { false }; advance(step.optLong("waitMs", ms)) }
            host.run(clock()).forEach { println("Alarm due: ${it.action} ${it.data}") }
        }
        fun report() {
            player?.run {
                val focused = frontWindow.decorView.findFocus()
                println("Focused: ${focused?.let { (if (it.id != -1) resources.getResourceEntryName(it.id) else it.javaClass.simpleName) + " " + it.visibleTexts() }}")
                println("Screen texts: ${window.decorView.visibleTexts()}" + (frontWindow.takeIf { it != window }?.let { " Dialog: ${it.decorView.visibleTexts()}" } ?: ""))
                println("Finishing: $isFinishing")
            }
            println("Latest toast: ${ShadowToast.getTextOfLatestToast()}")
            alarms.scheduledAlarms.takeIf { it.isNotEmpty() }
                ?.let { set -> println("Alarms: ${set.map { "${shadowOf(it.operation).savedIntent.data} in ${(it.triggerAtTime - clock()) / 1000}s" }}") }
            shadowOf(launcher.getSystemService(NotificationManager::class.java)).allNotifications
                .map { "Notification: ${shadowOf(it).contentTitle} — ${shadowOf(it).contentText}" }.filter(notifications::add).forEach(::println)
        }
        fun steps(key: String) = (runFile.optJSONArray(key) ?: JSONArray()).let { steps ->
            for (i in 0 until steps.length()) {
                val step = steps.getJSONObject(i)
                val method = step.optString("call").takeIf { it.isNotEmpty() }
                println("Step ${i + 1}: ${method ?: step.optString("key")}")
                if (step.has("key")) player!!.press(KeyEvent.keyCodeFromString("KEYCODE_" + step.getString("key")))
                val channel = step.optString("channel", MainActivity.TV_PLAYER_CHANNEL)
                if (method != null) messenger.callFromDart(channel, method, plain(step.opt("arguments")), object : MethodChannel.Result {
                    override fun success(result: Any?) = println("$method -> success($result)")
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        println("$method -> error($errorCode, $errorMessage)")
                    override fun notImplemented() = println("$method -> not implemented")
                })
                wait(step, 500)
                report()
            }
        }
        steps("calls")
        runFile.optJSONObject("payload")?.let { payload ->
            @Suppress("UNCHECKED_CAST")
            val opened = dart.openPlayer(plain(payload) as Map<String, Any?>).get().also { player = it; it.trackFocus() }
            runUntil(5_000) { opened.player?.playbackState == Player.STATE_READY || opened.isFinishing }
            wait(runFile, 2_000)
            steps("keys")
            val exo = opened.player
            val item = if (opened.isIptvMode) opened.iptvChannels.getOrNull(opened.currentIptvIndex)?.let { "channel=${it.name} url=${it.url}" }
                else "item=${opened.payload.items.getOrNull(opened.currentIndex)?.title}"
            println("Player: state=${exo?.playbackState} playing=${exo?.isPlaying} $item position=${exo?.currentPosition}ms of ${exo?.duration}ms")
        }
        report()
        println("Dart side was asked: ${dart.calls.map { it.method }}")
        player?.window?.decorView?.let { root ->
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/player-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/player-screen.png (${bitmap.width}x${bitmap.height})")
        }
        server.close()
    }
}
