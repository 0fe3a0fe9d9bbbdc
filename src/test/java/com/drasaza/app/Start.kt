package com.drasaza.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import androidx.media3.common.Player
import com.drasaza.app.tv.DartSide
import com.drasaza.app.tv.StreamServer
import com.drasaza.app.tv.advance
import com.drasaza.app.tv.plain
import com.drasaza.app.tv.press
import com.drasaza.app.tv.runUntil
import com.drasaza.app.tv.visibleTexts
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command (README): runs the app under Robolectric as a TV would, on the run file given
 * by -Drun=FILE. `calls` are Dart-side calls to the app's channels, printed with their answers.
 * `payload` opens the TV player through the launcher's channel, as the Dart side does; `answers`
 * is what the Dart side answers to each method the player calls; `keys` are remote keys, each
 * with a wait in ms after it. `{server}` in the file is the address of a stream server on this
 * machine (`/<name>-<seconds>s.wav`). Then it prints what the player's screen holds and saves a
 * screenshot to target/player-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class Start {
    @Test
    fun run() {
        val server = StreamServer()
        val runFile = JSONObject(File(System.getProperty("run") ?: error("give -Drun=FILE")).readText().replace("{server}", server.baseUrl))
        val dart = DartSide(plain(runFile.optJSONObject("answers") ?: JSONObject()) as Map<String, Any?>)
        val launcher = dart.start()
        val messenger = launcher.flutterEngine!!.dartExecutor.binaryMessenger
        println("Started ${launcher.javaClass.simpleName}")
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
        val payload = runFile.optJSONObject("payload") ?: return
        val player = dart.openPlayer(plain(payload) as Map<String, Any?>).get()
        runUntil(5_000) { player.player?.playbackState == Player.STATE_READY || player.isFinishing }
        advance(runFile.optLong("waitMs", 2_000))
        val keys = runFile.optJSONArray("keys") ?: JSONArray()
        for (i in 0 until keys.length()) {
            val key = keys.getJSONObject(i)
            player.press(KeyEvent.keyCodeFromString("KEYCODE_" + key.getString("key")))
            runUntil(200) { false }
            advance(key.optLong("waitMs", 500))
        }
        val exo = player.player
        val item = player.payload.items.getOrNull(player.currentIndex)
        println("Player: state=${exo?.playbackState} playing=${exo?.isPlaying} item=${item?.title} position=${exo?.currentPosition}ms of ${exo?.duration}ms")
        println("Focused: ${player.window.decorView.findFocus()?.let { player.resources.getResourceEntryName(it.id).takeIf { _ -> it.id != -1 } ?: it.javaClass.simpleName }}")
        println("Screen texts: ${player.window.decorView.visibleTexts()}")
        println("Dart side was asked: ${dart.calls.map { it.method }}")
        val root = player.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/player-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/player-screen.png (${bitmap.width}x${bitmap.height})")
        server.close()
    }
}
