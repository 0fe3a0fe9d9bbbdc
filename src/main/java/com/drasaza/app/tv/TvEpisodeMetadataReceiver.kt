/*
 * Merges episode metadata broadcasts into the shared playback payload and refreshes the TV player
 * UI to match. setupMetadataReceiver registers a BroadcastReceiver and then asks Flutter over the
 * method channel to send metadata. Each broadcast carries update JSON, read from a staged cache
 * file or an inline extra, and is passed to handleMetadataUpdate. That method applies the show
 * name, IMDb id, guide episode list and per-item updates in that order. The payload is changed in
 * place, and the matching UI refresh is then posted to the UI thread. Host supplies the payload,
 * the current index, the player and the controllers that are refreshed.
 */
package com.drasaza.app.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.exoplayer.ExoPlayer
import com.drasaza.app.MainActivity
import com.drasaza.app.ReceiverRegistrar
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale

class TvEpisodeMetadataReceiver(
    private val activity: AppCompatActivity,
    private val host: Host,
) {

    /**
     * Supplies live state that is read on every update: currentIndex and player are read again for
     * each entry, not cached.
     */
    interface Host {
        val controlsOverlayController: TvControlsOverlayController
        val subtitleSourcesController: TvSubtitleSourcesController
        val playbackStartController: TvPlaybackStartController
        val playlistController: TvPlaylistOverlayController
        val payload: PlaybackPayload?
        val currentIndex: Int
        val ottSkinInstalled: Boolean
        val player: ExoPlayer?
    }

    /**
     * Null until setupMetadataReceiver runs, and each call to it replaces this with a new receiver
     * instance.
     */
    var metadataUpdateReceiver: BroadcastReceiver? = null

    /**
     * Each part is optional and handled on its own, so a broadcast carrying only a show name still
     * applies that name before the payload check below.
     */
    private fun handleMetadataUpdate(metadataUpdates: String?, imdbId: String?, guideEpisodesJson: String? = null, showName: String? = null) {
        if (showName != null && !showName.isNullOrBlank()) {
            host.controlsOverlayController.identity.ottShowName = showName.trim()
            if (host.ottSkinInstalled) {
                activity.runOnUiThread { refreshOttIdentity(this@TvEpisodeMetadataReceiver) }
            }
        }

        // The show name above is applied even when there is no payload, but nothing after this
        // point is.
        val payload = host.payload ?: run {
            Log.e(TAG, "payload is NULL - cannot update")
            return
        }

        // An id is taken only if it starts with "tt" and the payload has none yet, so an existing
        // id is never overwritten; for example "tt123" on a payload whose imdbId is null is stored
        // and triggers a subtitle fetch, while a second id is ignored and fetches nothing.
        if (imdbId != null && imdbId.isNotEmpty() && imdbId.startsWith("tt")) {
            val currentImdb = payload.imdbId
            if (currentImdb.isNullOrEmpty()) {
                payload.imdbId = imdbId
                // Kick a Stremio subtitle fetch now that we have the IMDb ID.
                val item = payload.items.getOrNull(host.currentIndex)
                if (item != null) {
                    host.subtitleSourcesController.fetchStremioSubtitles(item)
                }
            }
        }

        // Handle guide episodes update (authoritative baseline - replaces all guide episodes)
        if (guideEpisodesJson != null && guideEpisodesJson.isNotEmpty()) {
            try {
                val jsonArray = org.json.JSONArray(guideEpisodesJson)
                val newGuideEpisodes = mutableListOf<GuideEpisode>()

                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    val season = obj.optInt("season", -1)
                    val episode = obj.optInt("episode", -1)

                    // optInt falls back to -1, so entries missing season or episode, or with
                    // negative values, are dropped; {"season":0,"episode":3} is kept.
                    if (season >= 0 && episode >= 0) {
                        // Parse optional progress fields
                        val hasResumePos = obj.has("resumePositionMs")
                        val hasDuration = obj.has("durationMs")
                        val hasTrackerProgress = obj.has("trackerProgressPercent")

                        // When the keys are missing, shuffleEligible defaults to true and watched
                        // defaults to false.
                        val guideEp = GuideEpisode(
                            shuffleEligible = obj.optBoolean("shuffleEligible", true),
                            season = season,
                            episode = episode,
                            title = if (obj.has("title")) obj.optString("title") else null,
                            artwork = if (obj.has("artwork")) obj.optString("artwork") else null,
                            description = if (obj.has("description")) obj.optString("description") else null,
                            rating = if (obj.has("rating")) obj.optDouble("rating") else null,
                            runtimeMinutes = if (obj.has("runtime")) obj.optInt("runtime") else null,
                            resumePositionMs = if (hasResumePos) obj.optLong("resumePositionMs") else null,
                            durationMs = if (hasDuration) obj.optLong("durationMs") else null,
                            trackerProgressPercent = if (hasTrackerProgress) obj.optDouble("trackerProgressPercent") else null,
                            watched = obj.optBoolean("watched", false)
                        )
                        newGuideEpisodes.add(guideEp)
                    }
                }

                // The whole array is parsed before the old list is cleared, so an empty array or
                // one with no valid entries leaves the existing guide untouched.
                if (newGuideEpisodes.isNotEmpty()) {
                    // Fully replace guide episodes (authoritative baseline)
                    payload.guideEpisodes.clear()
                    payload.guideEpisodes.addAll(newGuideEpisodes)

                    activity.runOnUiThread {
                        refreshSeriesControls(payload, this@TvEpisodeMetadataReceiver)
                    }
                }
            } catch (e: Exception) {
                // A malformed element throws before clear(), so the previous guide list survives a
                // parse failure.
                Log.e(TAG, "Failed to parse guide episodes: ${e.message}", e)
            }
        }

        // Runs after guide processing, so a broadcast with only guide data still updates the guide
        // before this return.
        if (metadataUpdates == null || metadataUpdates.isEmpty()) {
            return
        }

        try {
            val jsonArray = org.json.JSONArray(metadataUpdates)

            var anyUpdated = false
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // Defaults to -1, which matches no item unless season and episode resolve a match
                // below.
                val originalIndex = obj.optInt("originalIndex", -1)

                val targetSeason = if (obj.has("season")) obj.optInt("season") else null
                val targetEpisode = if (obj.has("episode")) obj.optInt("episode") else null

                // If both season and episode are given, originalIndex is kept only when the item
                // there matches; otherwise the first matching item wins. Example: originalIndex 4
                // holds S2E1 but the update targets S1E5 at index 3, so 3 is used; with no match
                // the result is -1.
                val resolvedIndex = if (targetSeason != null && targetEpisode != null) {
                    val atOriginal = payload.items.getOrNull(originalIndex)
                    if (atOriginal != null && atOriginal.season == targetSeason && atOriginal.episode == targetEpisode) {
                        originalIndex
                    } else {
                        payload.items.indexOfFirst { it.season == targetSeason && it.episode == targetEpisode }
                    }
                } else {
                    originalIndex
                }

                // Covers both an unmatched search (-1) and a stale originalIndex past the end of
                // the list.
                if (resolvedIndex >= 0 && resolvedIndex < payload.items.size) {
                    val existing = payload.items[resolvedIndex]
                    val newTitle = if (obj.has("title")) obj.optString("title") else null
                    val newDescription = if (obj.has("description")) obj.optString("description") else null
                    val newArtwork = if (obj.has("artwork")) obj.optString("artwork") else null
                    val newRating = if (obj.has("rating")) obj.optDouble("rating") else null

                    val hasResumePos = obj.has("resumePositionMs")
                    val hasDuration = obj.has("durationMs")

                    // Absent fields become null so the merge helpers below can tell them apart
                    // from an explicit value.
                    val resumePositionMs = if (hasResumePos) obj.optLong("resumePositionMs") else null
                    val durationMs = if (hasDuration) obj.optLong("durationMs") else null

                    val hasWatched = obj.has("watched")
                    // When "watched" is absent, the item keeps its current watched flag.
                    val isWatched = if (hasWatched) obj.optBoolean("watched", false) else existing.watched

                    val hasTrackerProgress = obj.has("trackerProgressPercent")
                    val trackerProgressPercent =
                        if (hasTrackerProgress) obj.optDouble("trackerProgressPercent") else null

                    // Get player position for the no-clobber guards.
                    // Only use live player position for the currently-selected item.
                    val currentIndex = host.currentIndex
                    val isCurrentItem = resolvedIndex == currentIndex
                    // Live player values are used only for the selected item; negative readings,
                    // such as an unknown ExoPlayer duration, become 0, and so do the values for
                    // every other item.
                    val currentPlayerPositionMs = if (isCurrentItem) host.player?.currentPosition?.takeIf { it >= 0 } ?: 0L else 0L
                    val currentPlayerDurationMs = if (isCurrentItem) host.player?.duration?.takeIf { it >= 0 } ?: 0L else 0L

                    // Use shared no-clobber merge helpers
                    val resolvedWatched = isWatched
                    // The existing value, the inbound value and the live player value all go to
                    // the shared helper, and its result becomes the item's resume position.
                    val resolvedResumePositionMs = mergeLateMetadataResumePosition(
                        existingResumePositionMs = existing.resumePositionMs,
                        inboundResumePositionMs = resumePositionMs,
                        playerPositionMs = currentPlayerPositionMs,
                        isCurrentEpisode = isCurrentItem
                    )
                    val resolvedDurationMs = mergeLateMetadataDuration(
                        existingDurationMs = existing.durationMs,
                        inboundDurationMs = durationMs,
                        playerDurationMs = currentPlayerDurationMs,
                        isCurrentEpisode = isCurrentItem
                    )
                    // Inbound trackerProgressPercent is stored as traktProgressPercent.
                    // {"watched":true,"trackerProgressPercent":40} yields 100.0,
                    // {"watched":false,"trackerProgressPercent":40} yields 40.0, and neither key
                    // keeps the existing value.
                    val resolvedTraktProgressPercent = when {
                        hasWatched && resolvedWatched -> 100.0
                        hasTrackerProgress -> trackerProgressPercent
                        else -> existing.traktProgressPercent
                    }

                    // Empty or missing strings and a missing rating keep the current values;
                    // allowLocalProgressDisplay falls back to the existing flag.
                    val updated = existing.copy(
                        title = if (newTitle.isNullOrEmpty()) existing.title else newTitle,
                        description = if (newDescription.isNullOrEmpty()) existing.description else newDescription,
                        artwork = if (newArtwork.isNullOrEmpty()) existing.artwork else newArtwork,
                        rating = newRating ?: existing.rating,
                        resumePositionMs = resolvedResumePositionMs,
                        durationMs = resolvedDurationMs,
                        traktProgressPercent = resolvedTraktProgressPercent,
                        watched = resolvedWatched,
                        allowLocalProgressDisplay = obj.optBoolean("allowLocalProgressDisplay", existing.allowLocalProgressDisplay),
                    )

                    // Replaces the element in place in the payload's item list, which the playlist
                    // adapters and title display read from.
                    payload.items[resolvedIndex] = updated
                    anyUpdated = true
                } else {
                    // Happens when neither the resolved index nor a season/episode search points
                    // into items.
                    Log.w(TAG, "Skipping unmatched update index=$originalIndex S${targetSeason}E${targetEpisode} (items.size=${payload.items.size})")
                }
            }

            // A single refresh is posted after the loop, no matter how many entries were applied.
            if (anyUpdated) {
                activity.runOnUiThread {
                    refreshPlaylistAndTitle(payload, this@TvEpisodeMetadataReceiver)
                }
            } else {
                Log.w(TAG, "No items updated - anyUpdated=false")
            }
        } catch (e: Exception) {
            // Items written before a failing element stay changed in the payload, but no refresh
            // is posted for them because the refresh comes after the loop.
            Log.e(TAG, "Failed to parse metadata updates: ${e.message}", e)
        }
    }

    /**
     * Reads a staged payload from the file whose path is stored in the given extra.
     * Only files inside [activity]'s cacheDir with the expected filename prefix are accepted.
     */
    private fun readStagedExtra(intent: Intent?, key: String, fileNamePrefix: String): String? {
        // A missing extra returns null, and onReceive then falls back to the inline extra of the
        // same data.
        val path = intent?.getStringExtra(key) ?: return null
        return try {
            // Canonicalising resolves ".." and symlinks first; the file must sit directly in
            // cacheDir, so cacheDir/episode_metadata_1 passes but cacheDir/sub/episode_metadata_1
            // is rejected.
            val file = File(path).canonicalFile
            if (file.parentFile?.canonicalPath == activity.cacheDir.canonicalPath &&
                file.name.startsWith(fileNamePrefix)
            ) {
                file.readText()
            } else {
                Log.e(TAG, "Rejected staged $key outside cacheDir")
                null
            }
        } catch (e: Exception) {
            // Rejected or unreadable files both return null, which also leads to the inline-extra
            // fallback.
            Log.e(TAG, "Failed to read staged $key: ${e.message}")
            null
        }
    }

    /**
     * Request metadata from Flutter for the current series
     */
    fun requestMetadataFromFlutter() {
        val payload = host.payload ?: return
        // This is an exact, case-sensitive match, unlike the lowercased check in
        // refreshSeriesControls, so "Series" skips the request.
        if (payload.contentType != "series") return
        try {
            val channel = MainActivity.androidTvPlayerChannel
            if (channel == null) {
                Log.e(TAG, "Method channel is null, cannot request metadata")
                return
            }
            // The method channel call is posted to the main looper instead of running on the
            // calling thread.
            Handler(Looper.getMainLooper()).post {
                invokeRequestEpisodeMetadata(channel)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error requesting metadata from Flutter", e)
        }
    }

    fun setupMetadataReceiver() {
        metadataUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The staged file is preferred, and the inline extra is used when the path is
                // absent, rejected or unreadable.
                val metadataUpdatesData = readStagedExtra(
                    intent, "metadataUpdatesPath", "episode_metadata_"
                ) ?: intent?.getStringExtra("metadataUpdates")
                val imdbId = intent?.getStringExtra("imdbId")
                val guideEpisodesData = readStagedExtra(
                    intent, "guideEpisodesPath", "episode_guide_"
                ) ?: intent?.getStringExtra("guideEpisodes")
                val showName = intent?.getStringExtra("showName")
                // Any of the four values may be null, and handleMetadataUpdate skips each missing
                // part on its own.
                handleMetadataUpdate(metadataUpdatesData, imdbId, guideEpisodesData, showName)
            }
        }

        val filter = IntentFilter("com.drasaza.app.tv.UPDATE_EPISODE_METADATA")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, registration is handed to ReceiverRegistrar.
            ReceiverRegistrar.register(activity, metadataUpdateReceiver!!, filter)
        } else {
            // Before Android 13 only senders that hold the app's signature permission reach it.
            activity.registerReceiver(metadataUpdateReceiver, filter, "com.drasaza.app.permission.EPISODE_METADATA", null)
        }

        // Request initial metadata from Flutter
        requestMetadataFromFlutter()
    }

    /**
     * The helpers take the receiver explicitly and reach UI state only through its host.
     */
    companion object {
        private const val TAG = "TVMazeUpdate"

        /**
         * A failing invocation is logged and otherwise ignored, so no metadata arrives and nothing
         * is retried.
         */
        private fun invokeRequestEpisodeMetadata(channel: MethodChannel) {
            try {
                channel.invokeMethod("requestEpisodeMetadata", null)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to invoke requestEpisodeMetadata", e)
            }
        }

        /**
         * Refresh identity displays after an OTT show name update.
         */
        private fun refreshOttIdentity(receiver: TvEpisodeMetadataReceiver) {
            receiver.host.controlsOverlayController.identity.updateOttIdentity()
        }

        /**
         * Both adapters are redrawn in full, since the changed indices are not tracked; adapters
         * that are null are skipped.
         */
        private fun refreshPlaylistAndTitle(payload: PlaybackPayload, receiver: TvEpisodeMetadataReceiver) {
            val seriesAdapter = receiver.host.playlistController.seriesPlaylistAdapter
            val movieAdapter = receiver.host.playlistController.moviePlaylistAdapter

            seriesAdapter?.notifyDataSetChanged()
            movieAdapter?.notifyDataSetChanged()

            // Only the current item's title is refreshed, and nothing happens if currentIndex is
            // out of range.
            val currentItem = payload.items.getOrNull(receiver.host.currentIndex)
            currentItem?.let { updatedItem ->
                receiver.host.controlsOverlayController.identity.updateTitle(updatedItem)
            }
        }

        private fun refreshSeriesControls(payload: PlaybackPayload, receiver: TvEpisodeMetadataReceiver) {
            // Guide changes only touch series controls, so for other content types the new guide
            // is stored but nothing is redrawn.
            if (payload.contentType.lowercase(Locale.US) == "series") {
                receiver.host.playlistController.rebuildPlaylistContent()
                // The active index is applied again after the playlist content is rebuilt, and
                // then the episode controls and title are updated.
                receiver.host.playlistController.seriesPlaylistAdapter?.setActiveIndex(
                    receiver.host.currentIndex
                )
                receiver.host.playbackStartController.navigator.updateCatalogEpisodeControls()
                payload.items.getOrNull(receiver.host.currentIndex)?.let { item ->
                    receiver.host.controlsOverlayController.identity.updateTitle(item)
                }
            }
        }
    }
}
