package com.drasaza.app

import android.content.Intent
import com.drasaza.app.sports.SportsReminders
import com.drasaza.app.tv.AndroidTvTorrentPlayerActivity
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.io.File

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
                    // The Dart side hands late episode metadata to the open player; its JSON goes through
                    // files in the cache, which the player's receiver reads back.
                    "updateEpisodeMetadata" -> {
                        val args = call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()
                        val intent = Intent("com.drasaza.app.tv.UPDATE_EPISODE_METADATA").setPackage(packageName)
                        for (key in listOf("imdbId", "showName")) (args[key] as? String)?.let { intent.putExtra(key, it) }
                        for ((key, prefix) in listOf("metadataUpdates" to "episode_metadata_", "guideEpisodes" to "episode_guide_")) {
                            val json = args[key] as? String ?: continue
                            intent.putExtra(key + "Path", File.createTempFile(prefix, ".json", cacheDir).apply { writeText(json) }.path)
                        }
                        sendBroadcast(intent)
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
