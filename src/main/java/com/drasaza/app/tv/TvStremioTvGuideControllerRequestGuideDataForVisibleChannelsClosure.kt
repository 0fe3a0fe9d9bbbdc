/*
 * Applies a Flutter reply for a batch of Stremio TV guide channels to the controller's channel
 * list. Every callback posts its work to the UI thread. On success, each channel's now-playing and
 * next-up fields are merged, then loadingGuideData is cleared for every requested id and the guide
 * header is refreshed. On error or notImplemented, only loadingGuideData is cleared for the
 * requested ids.
 */
package com.drasaza.app.tv

import android.util.Log
import io.flutter.plugin.common.MethodChannel

/**
 * idsToLoad is the batch this reply answers, and every callback path uses it to clear
 * loadingGuideData, so those ids stop loading whatever the outcome.
 */
class TvStremioTvGuideControllerRequestGuideDataForVisibleChannelsClosure(
    private val controller: TvStremioTvGuideController,
    private val adapter: StremioTvGuideAdapter,
    private val idsToLoad: List<String>
) : MethodChannel.Result {

    override fun success(result: Any?) {
        // A reply that is not a map becomes null, which skips the merge but still clears the
        // loading flags.
        val payload = result as? Map<*, *>
        controller.activity.runOnUiThread {
            applyGuideDataOnSuccess(payload, controller, adapter, idsToLoad)
        }
    }

    override fun error(errorCode: String, message: String?, details: Any?) {
        Log.e("AndroidTvPlayer", "requestGuideDataForVisibleChannels error: $errorCode - $message")
        controller.activity.runOnUiThread {
            clearLoadingOnError(idsToLoad, controller)
        }
    }

    override fun notImplemented() {
        controller.activity.runOnUiThread {
            clearLoadingOnNotImplemented(idsToLoad, controller)
        }
    }

    companion object {
        // Copies the now-playing / next-up guide entries onto the matching channels and refreshes their rows.
        private fun applyGuideDataOnSuccess(
            payload: Map<*, *>?,
            controller: TvStremioTvGuideController,
            adapter: StremioTvGuideAdapter,
            idsToLoad: List<String>
        ) {
            if (payload != null) {
                for (entry in payload.entries) {
                    // Entries with a non-String key, a non-map value or an id not found in
                    // stremioTvChannels are skipped one at a time, and the rest of the batch still
                    // applies.
                    val channelId = entry.key as? String ?: continue
                    val data = entry.value as? Map<String, Any?> ?: continue
                    val channel = controller.stremioTvChannels.firstOrNull { it.id == channelId } ?: continue

                    val nowPlaying = data["nowPlaying"] as? Map<String, Any?>
                    val nextUp = data["nextUp"] as? Map<String, Any?>

                    if (nowPlaying != null) {
                        channel.nowPlayingTitle = nowPlaying["title"] as? String
                        // Empty poster and year strings are stored as null, so blank text counts
                        // as absent.
                        channel.nowPlayingPoster = (nowPlaying["poster"] as? String)?.takeIf { it.isNotEmpty() }
                        channel.nowPlayingYear = (nowPlaying["year"] as? String)?.takeIf { it.isNotEmpty() }
                        channel.nowPlayingRating = (nowPlaying["rating"] as? Number)?.toDouble()
                        // Missing slotEndMs and progress become 0L and 0f rather than null, and
                        // any Number is narrowed; for example, a progress of 0.4 as a Double
                        // becomes 0.4f.
                        channel.nowPlayingSlotEndMs = (nowPlaying["slotEndMs"] as? Number)?.toLong() ?: 0L
                        channel.nowPlayingProgress = (nowPlaying["progress"] as? Number)?.toFloat() ?: 0f
                    }
                    if (nextUp != null) {
                        channel.nextUpTitle = nextUp["title"] as? String
                        channel.nextUpPoster = (nextUp["poster"] as? String)?.takeIf { it.isNotEmpty() }
                        channel.nextUpYear = (nextUp["year"] as? String)?.takeIf { it.isNotEmpty() }
                        channel.nextUpRating = (nextUp["rating"] as? Number)?.toDouble()
                    }
                    // The channel counts as having guide data whenever its entry is present, even
                    // if neither nowPlaying nor nextUp was a map.
                    channel.hasGuideData = true
                    channel.loadingGuideData = false

                    val position = adapter.getPositionById(channelId)
                    // A negative position means the adapter does not list this channel, so no row
                    // is redrawn.
                    if (position >= 0) {
                        // The "guide_data" payload lets the adapter rebind only the guide part of
                        // the row.
                        adapter.notifyItemChanged(position, "guide_data")
                    }
                }
            }
            // Channels the reply leaves out stop loading too.
            for (channelId in idsToLoad) {
                val channel = controller.stremioTvChannels.firstOrNull { it.id == channelId }
                if (channel != null) {
                    channel.loadingGuideData = false
                }
            }
            // The header is refreshed only after every requested flag is cleared, so it sees the
            // final loading state.
            controller.updateStremioTvGuideHeader()
        }

        private fun clearLoadingOnError(
            idsToLoad: List<String>,
            controller: TvStremioTvGuideController
        ) {
            // Existing guide fields are kept, and no row or header is refreshed on this path.
            for (channelId in idsToLoad) {
                val channel = controller.stremioTvChannels.firstOrNull { it.id == channelId }
                if (channel != null) {
                    channel.loadingGuideData = false
                }
            }
        }

        private fun clearLoadingOnNotImplemented(
            idsToLoad: List<String>,
            controller: TvStremioTvGuideController
        ) {
            for (channelId in idsToLoad) {
                val channel = controller.stremioTvChannels.firstOrNull { it.id == channelId }
                if (channel != null) {
                    channel.loadingGuideData = false
                }
            }
        }
    }
}
