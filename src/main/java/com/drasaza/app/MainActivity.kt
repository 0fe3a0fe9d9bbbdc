package com.drasaza.app

import com.drasaza.app.sports.SportsReminders
import com.drasaza.app.tv.AndroidTvTorrentPlayerActivity
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/** The launcher: the Flutter UI, and the channels that join it to the native side. */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        androidTvPlayerChannel = MethodChannel(messenger, TV_PLAYER_CHANNEL).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    // The Dart side opens the TV player on a payload map.
                    "openPlayer" -> {
                        val payload = call.arguments as? Map<*, *>
                            ?: return@setMethodCallHandler result.error("bad_payload", "openPlayer takes the payload map", null)
                        startActivity(AndroidTvTorrentPlayerActivity.startIntent(this@MainActivity, JSONObject(payload)))
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        }
        SportsReminders.register(this, messenger)
        EventChannel(messenger, DOWNLOAD_EVENTS_CHANNEL).setStreamHandler(ChannelSinkHandler())
    }

    companion object {
        const val TV_PLAYER_CHANNEL = "com.drasaza.app/android_tv_player"
        const val DOWNLOAD_EVENTS_CHANNEL = "com.drasaza.app/download_events"

        /** The channel the TV player uses to ask the Dart side; null until the engine is configured. */
        @JvmStatic
        var androidTvPlayerChannel: MethodChannel? = null
    }
}
