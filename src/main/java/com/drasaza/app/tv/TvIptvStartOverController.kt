/*
 * Runs IPTV start-over and replay for the TV player. It asks the Flutter side over a method
 * channel for a catch-up URL for a programme, then either plays that URL on the live channel while
 * the programme is still airing, or swaps the channel list for a single VOD entry once it has
 * ended. All player, view and list state lives in the Host, which this controller reads and
 * changes. iptvCatchupToken is raised by every new request, by cancellation and by returning to
 * live, so late answers from earlier requests are ignored. The two update methods rebuild the
 * buttons from the host's loading, active and timeline flags, so call them after those flags
 * change.
 */
package com.drasaza.app.tv

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.media3.exoplayer.ExoPlayer
import com.drasaza.app.MainActivity
import io.flutter.plugin.common.MethodChannel

class TvIptvStartOverController(
    private val activity: AppCompatActivity,
    private val host: Host,
) {
    /**
     * Gives the controller access to the player, views, channel list and flags that it shares with
     * the screen that hosts it.
     */
    interface Host {
        val player: ExoPlayer?
        val titleView: TextView
        val iptvStartOverButton: AppCompatButton?
        val iptvStartOverSeekButton: AppCompatButton?
        val iptvEpgToken: Int
        val iptvGuideVisible: Boolean
        var iptvChannels: List<IptvChannelEntry>
        var currentIptvIndex: Int
        var iptvSeriesAudioKey: String?
        var iptvStartOverLoading: Boolean
        var iptvStartOverActive: Boolean
        var iptvStartOverTimelineVisible: Boolean

        fun checkpointCurrentIptvPosition()
        fun commitIptvAllCategorySearch()
        fun hideIptvGuide()
        fun beginIptvPlayback(channel: IptvChannelEntry)
        fun resetSubtitleState()
        fun updateIptvControlPresentation(channel: IptvChannelEntry?)
        fun updateIptvEpisodeControls()
        fun switchToIptvChannel(channel: IptvChannelEntry, restartPlayback: Boolean = true, userInitiated: Boolean = true)
        fun setIptvMediaItem(channel: IptvChannelEntry, url: String)
        fun showControlsAndFocusProgressBar()
    }
    /**
     * Holds the id of the newest catch-up request; a response is acted on only while its own token
     * still equals this value.
     */
    var iptvCatchupToken = 0

    /**
     * Raising the token makes any pending response fail requestStillRelevant, and the loading
     * state is cleared here only if it was set.
     */
    fun cancelPendingIptvCatchupRequest() {
        iptvCatchupToken++
        if (!host.iptvStartOverLoading) return
        host.iptvStartOverLoading = false
        updateIptvStartOverButton()
    }

    fun requestIptvCatchup(
        channelEntry: IptvChannelEntry,
        programme: IptvEpgProgram,
        fromControls: Boolean = false,
    ) {
        val nowMs = System.currentTimeMillis()
        // Returns without a toast when the programme has no archive or has not started yet, for
        // example when startMs is one minute in the future.
        if (!programme.hasArchive || programme.startMs > nowMs) return
        // A programme that is still airing (startMs <= now < stopMs) becomes start-over on the
        // live channel; one that has ended becomes a replay.
        val isLive = nowMs < programme.stopMs
        // Without a Flutter channel nothing is requested and no toast is shown.
        val methodChannel = MainActivity.androidTvPlayerChannel ?: return
        val token = ++iptvCatchupToken
        // Stores the guide's schedule token so that a request made from the guide is dropped if
        // the guide has since closed or loaded a different schedule.
        val scheduleToken = host.iptvEpgToken

        // A response only counts while it belongs to the latest request and the screen it came from;
        // an outdated start-over request still clears its loading state.
        fun requestStillRelevant(): Boolean {
            val relevant = token == iptvCatchupToken &&
                (fromControls || (host.iptvGuideVisible && scheduleToken == host.iptvEpgToken))
            // Only the newest request may clear the loading flag, because any newer request now
            // owns it.
            if (!relevant && token == iptvCatchupToken && isLive) {
                host.iptvStartOverLoading = false
                updateIptvStartOverButton()
            }
            return relevant
        }

        // Only start-over shows the "Preparing…" button state; a replay shows just the toast.
        if (isLive) {
            host.iptvStartOverLoading = true
            updateIptvStartOverButton(channelEntry)
        }
        Toast.makeText(activity, if (isLive) "Preparing start over…" else "Preparing replay…", Toast.LENGTH_SHORT).show()
        // The tvArchive string "0" sets archiveDisabled and "1" sets archiveEnabled; any other
        // value, null included, leaves both false.
        methodChannel.invokeMethod("requestIptvCatchup", mapOf(
            "channelUrl" to channelEntry.url,
            "startMs" to programme.startMs,
            "channelName" to channelEntry.name,
            "logoUrl" to channelEntry.logoUrl,
            "playlistId" to channelEntry.sourceId,
            "httpHeaders" to channelEntry.httpHeaders,
            "archiveDisabled" to (channelEntry.tvArchive == "0"),
            "archiveEnabled" to (channelEntry.tvArchive == "1"),
            "archiveDurationDays" to channelEntry.tvArchiveDuration,
            "startOver" to isLive
        ), object : MethodChannel.Result {
            // Clears the loading flag for replays as well, where it was never set, and then
            // refreshes the buttons.
            private fun finishFailure(message: String) {
                host.iptvStartOverLoading = false
                updateIptvStartOverButton()
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }

            override fun success(result: Any?) {
                if (!requestStillRelevant()) return
                // A result that is not a map, or that has no url or an empty one, is reported as a
                // failure.
                val map = result as? Map<*, *>
                val url = map?.get("url") as? String
                if (url.isNullOrEmpty()) {
                    finishFailure("Replay is not available")
                    return
                }
                if (isLive) {
                    host.commitIptvAllCategorySearch()
                    host.hideIptvGuide()
                    // Switches to the requested channel first if the channel now playing has a
                    // different URL.
                    if (host.iptvChannels.getOrNull(host.currentIptvIndex)?.url != channelEntry.url) {
                        host.switchToIptvChannel(channelEntry)
                    }
                    val liveChannel = host.iptvChannels.getOrNull(host.currentIptvIndex)
                    // If the switch did not land on that channel, start-over is dropped quietly
                    // and only the loading state is reset.
                    if (liveChannel == null || liveChannel.url != channelEntry.url) {
                        host.iptvStartOverLoading = false
                        updateIptvStartOverButton()
                        return
                    }
                    host.iptvStartOverLoading = false
                    // The active flag is set before the media item changes, so the button refresh
                    // below shows "Go Live" and the seek button.
                    host.iptvStartOverActive = true
                    host.iptvStartOverTimelineVisible = false
                    host.resetSubtitleState()
                    host.setIptvMediaItem(liveChannel, url)
                    host.titleView.text = liveChannel.displayName
                    updateIptvStartOverButton(liveChannel)
                } else {
                    // Saves the current playback position before the channel list is replaced.
                    host.checkpointCurrentIptvPosition()
                    val title = map?.get("title") as? String ?: programme.title
                    // Any numeric resume position is converted to milliseconds as a Long; if it is
                    // missing or not a number, playback starts from 0.
                    val resumePositionMs = (map?.get("resumePositionMs") as? Number)?.toLong() ?: 0L
                    val replayChannel = IptvChannelEntry(
                        0,
                        null,
                        title,
                        url,
                        channelEntry.logoUrl,
                        channelEntry.name,
                        false,
                        true,
                        resumePositionMs,
                        channelEntry.httpHeaders,
                        contentType = "vod",
                        sourceId = channelEntry.sourceId,
                        sourceName = channelEntry.sourceName,
                    )
                    // Clears isCurrent on the old entries, then makes the replay the only channel,
                    // at index 0.
                    host.iptvChannels.forEach { it.isCurrent = false }
                    host.iptvChannels = mutableListOf(replayChannel)
                    host.currentIptvIndex = 0
                    host.iptvSeriesAudioKey = null
                    host.commitIptvAllCategorySearch()
                    host.hideIptvGuide()
                    host.resetSubtitleState()
                    host.beginIptvPlayback(replayChannel)
                    host.titleView.text = replayChannel.name
                    host.updateIptvEpisodeControls()
                }
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                if (!requestStillRelevant()) return
                finishFailure(errorMessage ?: "Replay is not available")
            }

            // Treated like an empty result: if still relevant, it resets loading and shows the
            // generic toast.
            override fun notImplemented() {
                if (requestStillRelevant()) {
                    host.iptvStartOverLoading = false
                    updateIptvStartOverButton()
                    Toast.makeText(activity, "Replay is not available", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    fun showIptvStartOverTimeline() {
        if (!host.iptvStartOverActive) return
        // A null player, or a duration that is not yet known or is 0, means there is no timeline
        // to show yet.
        if ((host.player?.duration ?: 0L) <= 0L) {
            Toast.makeText(activity, "Timeline is still loading", Toast.LENGTH_SHORT).show()
            return
        }
        // Each call switches the timeline between shown and hidden; when hidden, focus goes back
        // to the seek button.
        host.iptvStartOverTimelineVisible = !host.iptvStartOverTimelineVisible
        val channel = host.iptvChannels.getOrNull(host.currentIptvIndex)
        host.updateIptvControlPresentation(channel)
        if (host.iptvStartOverTimelineVisible) {
            host.showControlsAndFocusProgressBar()
        } else {
            host.iptvStartOverSeekButton?.requestFocus()
        }
    }

    /**
     * Ignored while a request is loading. In start-over mode it raises the token and restarts the
     * plain live stream; otherwise it asks for catch-up of the programme airing now.
     */
    fun toggleIptvStartOver() {
        if (host.iptvStartOverLoading) return
        val channel = host.iptvChannels.getOrNull(host.currentIptvIndex) ?: return
        if (host.iptvStartOverActive) {
            iptvCatchupToken++
            host.iptvStartOverActive = false
            host.iptvStartOverTimelineVisible = false
            host.updateIptvControlPresentation(channel)
            host.resetSubtitleState()
            host.beginIptvPlayback(channel)
            return
        }
        val programme = currentIptvStartOverProgramme(channel) ?: return
        requestIptvCatchup(channel, programme, fromControls = true)
    }

    /** The live channel's programme airing now, when its guide offers it for catch-up. */
    fun currentIptvStartOverProgramme(channel: IptvChannelEntry): IptvEpgProgram? {
        // Needs a live channel whose current guide entry has an archive and a title. For example,
        // with start 1000 and stop 2000, a now of 1500 returns a programme, while a now of 2000
        // returns null.
        if (!channel.isLive || !channel.epgNowHasArchive) return null
        val title = channel.epgNowTitle ?: return null
        val now = System.currentTimeMillis()
        if (channel.epgNowStartMs <= 0L || channel.epgNowStartMs > now || now >= channel.epgNowStopMs) return null
        return IptvEpgProgram(title, null, channel.epgNowStartMs, channel.epgNowStopMs, true)
    }

    /**
     * By default it uses the host's current channel; start-over passes the requested channel while
     * that channel may not yet be current.
     */
    fun updateIptvStartOverButton(channel: IptvChannelEntry? = host.iptvChannels.getOrNull(host.currentIptvIndex)) {
        val button = host.iptvStartOverButton ?: return
        // The button appears when start-over is active or the current programme can be started
        // over, and it is disabled while loading.
        val eligible = channel != null &&
            (host.iptvStartOverActive || currentIptvStartOverProgramme(channel) != null)
        button.visibility = if (eligible) View.VISIBLE else View.GONE
        button.isEnabled = eligible && !host.iptvStartOverLoading
        button.text = when {
            host.iptvStartOverLoading -> "Preparing…"
            host.iptvStartOverActive -> "Go Live"
            else -> "Start Over"
        }
        button.contentDescription = when {
            host.iptvStartOverLoading -> "Preparing start over"
            host.iptvStartOverActive -> "Return to live channel"
            else -> "Start programme from beginning"
        }
        updateIptvStartOverSeekButton()
    }

    /**
     * The seek button appears only during start-over, and its label shows whether pressing it will
     * open or close the timeline.
     */
    fun updateIptvStartOverSeekButton() {
        val button = host.iptvStartOverSeekButton ?: return
        button.visibility = if (host.iptvStartOverActive) View.VISIBLE else View.GONE
        button.isEnabled = host.iptvStartOverActive && !host.iptvStartOverLoading
        button.text = if (host.iptvStartOverTimelineVisible) "Hide Timeline" else "Seek"
        button.contentDescription = if (host.iptvStartOverTimelineVisible) {
            "Hide start over timeline"
        } else {
            "Show start over timeline"
        }
    }
}
