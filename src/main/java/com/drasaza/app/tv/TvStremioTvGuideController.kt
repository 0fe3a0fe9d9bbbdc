/*
 * Runs the channel guide overlay for a player activity in its StremioTv mode. initStremioTvGuide
 * builds channel objects from a JSON payload and then binds the overlay views, a searchable
 * RecyclerView and the controls-menu button. Guide data, channel switches and next-item requests
 * all go over MainActivity.androidTvPlayerChannel, and playback of the reply is handed to Host.
 * The controller sets flags such as isCurrent, isSwitchingChannel, hasGuideData and
 * isLoadingGuideData on the channel objects, then calls notifyDataSetChanged so the adapter
 * redraws. Switch and next requests share one token counter and two in-progress flags, so they
 * can't overlap and only the newest reply is applied.
 */
package com.drasaza.app.tv

import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.drasaza.app.MainActivity
import com.drasaza.app.R
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.util.Locale

/**
 * Keeps the guide state for one activity. Host supplies the player, views and handler it works
 * with.
 */
class TvStremioTvGuideController(
    private val activity: AppCompatActivity,
    private val host: Host,
) {
    /**
     * Everything the controller needs from the owning activity: the player, the overlay views for
     * the next item, a handler for delayed work, and the playback entry point.
     */
    interface Host {
        /**
         * Nullable: when it is null, hideGuideWhenReady adds no listener, so the guide hides only
         * through its 10 second timeout.
         */
        val player: ExoPlayer?
        val playerView: PlayerView
        val playlistMode: PlaylistMode
        /**
         * Runs both the guide hide timeout and the delayed hide of the next overlay.
         * cancelGuideWait removes only the first of these.
         */
        val progressHandler: Handler
        val nextText: TextView
        val nextSubtext: TextView
        /**
         * Set to true by initStremioTvGuide, even when the payload has no channel array.
         */
        var isStremioTvMode: Boolean

        fun fadeInNextOverlay()

        fun hideControlsMenu()

        fun hideNextOverlay()

        /**
         * Called only after a successful switch or next reply, with the reply map, its non-empty
         * url and the chosen title. torrentReady is always false from this controller.
         */
        fun playStremioTvPlaybackMap(
            channel: StremioTvGuideChannel,
            playback: Map<*, *>,
            streamUrl: String,
            title: String,
            torrentReady: Boolean,
        )
    }

    /**
     * Built once in setupStremioTvGuide; later, filtered lists reach it through updateChannels.
     */
    var stremioTvChannelAdapter: StremioTvGuideAdapter? = null
    var stremioTvGuideSearch: EditText? = null
    var stremioTvGuideVisible = false
    /**
     * Master list of every parsed channel. Searches filter this list and never shrink it, and
     * reply handlers look channels up here by id.
     */
    var stremioTvChannels: MutableList<StremioTvGuideChannel> = mutableListOf()

    private var stremioTvGuideOverlay: View? = null
    private var stremioTvGuideList: RecyclerView? = null
    private var stremioTvGuideCountText: TextView? = null
    private var stremioTvGuideNowPlaying: View? = null
    private var stremioTvGuideNowPoster: ImageView? = null
    private var stremioTvGuideNowLetter: TextView? = null
    private var stremioTvGuideCurrentName: TextView? = null
    private var stremioTvGuideCurrentTitle: TextView? = null
    /**
     * Pending 10 second hide posted by hideGuideWhenReady. It is kept so cancelGuideWait can
     * remove it.
     */
    private var guidePanelTimeoutRunnable: Runnable? = null
    /**
     * Player listener waiting for READY or IDLE after a switch. It is kept so cancelGuideWait can
     * detach it.
     */
    private var guidePanelReadyListener: Player.Listener? = null
    /**
     * True from the start of a switch until its reply arrives or it fails. While set, row clicks
     * and requestStremioTvNext are ignored.
     */
    private var stremioTvChannelSwitchInProgress = false
    /**
     * True while a next request is pending. While set, switchToStremioTvChannel returns early.
     */
    private var stremioTvNextInProgress = false
    /**
     * Each switch or next request takes the incremented value. A reply whose captured token no
     * longer matches is dropped.
     */
    private var stremioTvSwitchToken = 0

    // Down time of the key press that opened the guide, so its repeats are not treated as list navigation.
    private var openingUpDownTime: Long? = null

    /**
     * Appends one channel per entry in the "channels" array, marks the entry whose id equals
     * currentChannelId as current, then binds the views. If there is no array it returns right
     * away, so views, adapter and button are never set up.
     */
    fun initStremioTvGuide(guideJson: JSONObject) {
        host.isStremioTvMode = true
        val channels = guideJson.optJSONArray("channels") ?: return
        val currentChannelId = guideJson.optString("currentChannelId")
        for (i in 0 until channels.length()) {
            val channelJson = channels.getJSONObject(i)
            val id = channelJson.optString("id")
            val nowPlaying = channelJson.optJSONObject("nowPlaying")
            val nextUp = channelJson.optJSONObject("nextUp")
            stremioTvChannels.add(
                StremioTvGuideChannel(
                    id,
                    channelJson.optString("name"),
                    channelJson.optInt("number", i + 1),
                    channelJson.optString("type", "movie"),
                    channelJson.optBoolean("isFavorite", false),
                    id == currentChannelId,
                    nowPlaying?.optString("title"),
                    nowPlaying?.optString("poster")?.takeIf { it.isNotEmpty() },
                    nowPlaying?.optString("year")?.takeIf { it.isNotEmpty() },
                    nowPlaying?.optDouble("rating")?.takeIf { !it.isNaN() },
                    nowPlaying?.optLong("slotEndMs", 0L) ?: 0L,
                    nowPlaying?.optDouble("progress", 0.0)?.toFloat() ?: 0f,
                    nextUp?.optString("title"),
                    nextUp?.optString("poster")?.takeIf { it.isNotEmpty() },
                    nextUp?.optString("year")?.takeIf { it.isNotEmpty() },
                    nextUp?.optDouble("rating")?.takeIf { !it.isNaN() },
                    nowPlaying != null,
                    false,
                )
            )
        }
        setupStremioTvGuide()
    }

    /**
     * Looks up the overlay views, then wires the adapter, search box, scroll listener and Guide
     * button. It must run before the guide is shown, because show and hide use these fields.
     */
    private fun setupStremioTvGuide() {
        stremioTvGuideOverlay = activity.findViewById(R.id.stremio_tv_guide_overlay)
        stremioTvGuideList = activity.findViewById(R.id.stremio_tv_guide_list)
        stremioTvGuideSearch = activity.findViewById(R.id.stremio_tv_guide_search)
        stremioTvGuideCountText = activity.findViewById(R.id.stremio_tv_guide_count)
        stremioTvGuideNowPlaying = activity.findViewById(R.id.stremio_tv_guide_now_playing)
        stremioTvGuideNowPoster = activity.findViewById(R.id.stremio_tv_guide_now_poster)
        stremioTvGuideNowLetter = activity.findViewById(R.id.stremio_tv_guide_now_letter)
        stremioTvGuideCurrentName = activity.findViewById(R.id.stremio_tv_guide_current_name)
        stremioTvGuideCurrentTitle = activity.findViewById(R.id.stremio_tv_guide_current_title)

        // Without the list view the rest is skipped: no adapter, no search listener, no scroll
        // listener and no button hookup.
        val list = stremioTvGuideList ?: return
        list.layoutManager = LinearLayoutManager(activity)
        // The adapter gets a copy of the list, but it holds the same channel objects. Clicks on
        // the current channel, or during a switch, do nothing.
        val adapter = StremioTvGuideAdapter(stremioTvChannels.toList()) { channel ->
            if (!channel.isCurrent && !stremioTvChannelSwitchInProgress) {
                switchToStremioTvChannel(channel)
            }
        }
        stremioTvChannelAdapter = adapter
        list.adapter = adapter

        stremioTvGuideSearch?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                filterStremioTvChannels()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Initial count. Once filtered, it reads like "12 of 40 channels".
        stremioTvGuideCountText?.text = "${stremioTvChannels.size} channels"

        // Guide data is requested only after scrolling stops, not on every scroll frame.
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    requestGuideDataForVisibleChannels()
                }
            }
        })

        val button: AppCompatButton? = host.playerView.findViewById(R.id.drasaza_playlist_button)
        // The button is turned into the Guide toggle only when no playlist mode owns it.
        if (host.playlistMode == PlaylistMode.NONE) {
            button?.text = "Guide"
            button?.setOnClickListener {
                host.hideControlsMenu()
                toggleStremioTvGuide()
            }
        }
    }

    /**
     * Case-insensitive substring match on name, type or nowPlayingTitle. For example, "dra"
     * matches a channel of type "Drama". An empty query keeps every channel.
     */
    private fun filterStremioTvChannels() {
        val query = stremioTvGuideSearch?.text?.toString()?.lowercase(Locale.ROOT) ?: ""
        val filtered = stremioTvChannels.filter { channel ->
            query.isEmpty() ||
                channel.name.lowercase(Locale.ROOT).contains(query) ||
                channel.type.lowercase(Locale.ROOT).contains(query) ||
                channel.nowPlayingTitle?.lowercase(Locale.ROOT)?.contains(query) == true
        }
        stremioTvChannelAdapter?.updateChannels(filtered)
        stremioTvGuideCountText?.text = "${filtered.size} of ${stremioTvChannels.size} channels"
        // Posted so the list has laid out the new items before visible positions are read.
        stremioTvGuideList?.post { requestGuideDataForVisibleChannels() }
    }

    /**
     * Asks for guide data for channels on screen, plus a margin, that have none and aren't already
     * loading. Results are merged into the master list.
     */
    private fun requestGuideDataForVisibleChannels() {
        val layoutManager = stremioTvGuideList?.layoutManager as? LinearLayoutManager ?: return
        val adapter = stremioTvChannelAdapter ?: return
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        // Both positions are NO_POSITION when the list is empty or not laid out.
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return

        // Also prefetch a few channels above and below the visible range.
        val start = (first - 3).coerceAtLeast(0)
        val end = (last + 3).coerceAtMost(adapter.itemCount - 1)
        val nearby = (start..end).mapNotNull { adapter.getChannelAt(it) }
        val channelIds = nearby
            .filter { !it.hasGuideData && !it.isLoadingGuideData }
            .map { it.id }
        if (channelIds.isEmpty()) return

        // Flags them before the call, so another scroll-idle during the request doesn't ask for
        // them again.
        for (channelId in channelIds) {
            nearby.firstOrNull { it.id == channelId }?.isLoadingGuideData = true
        }

        try {
            val args = hashMapOf("channelIds" to channelIds)
            (MainActivity.androidTvPlayerChannel ?: error("playback bridge unavailable")).invokeMethod(
                "requestStremioTvGuideData",
                args,
                object : MethodChannel.Result {
                    // Reply keys are matched against the master list. Unknown ids and non-map
                    // values are skipped. The header is refreshed in case the current channel's
                    // data changed.
                    override fun success(result: Any?) {
                        // The reply maps channel ids to their nowPlaying / nextUp data.
                        (result as? Map<*, *>)?.forEach { (channelId, data) ->
                            val channel = stremioTvChannels.firstOrNull { it.id == channelId } ?: return@forEach
                            (data as? Map<*, *>)?.let { channel.updateStremioTvGuideChannelData(it); channel.hasGuideData = true }
                        }
                        finishRequest()
                        updateStremioTvGuideHeader()
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        finishRequest()
                    }

                    override fun notImplemented() {
                        finishRequest()
                    }

                    // Clears the loading flag for every requested id, including ids the reply left
                    // out, so those can be requested again on a later scroll-idle.
                    private fun finishRequest() {
                        for (channelId in channelIds) {
                            stremioTvChannels.firstOrNull { it.id == channelId }?.isLoadingGuideData = false
                        }
                        adapter.notifyDataSetChanged()
                    }
                },
            )
        } catch (e: Exception) {
            Log.e("AndroidTvPlayer", "requestGuideDataForVisibleChannels exception", e)
            activity.runOnUiThread {
                for (channelId in channelIds) {
                    stremioTvChannels.firstOrNull { it.id == channelId }?.isLoadingGuideData = false
                }
            }
        }
    }

    /**
     * Optimistic switch: marks the new channel current and switching before asking the bridge. If
     * the reply or the call fails, the previous current channel is restored.
     */
    private fun switchToStremioTvChannel(channel: StremioTvGuideChannel) {
        if (stremioTvChannelSwitchInProgress || stremioTvNextInProgress) return
        stremioTvChannelSwitchInProgress = true
        val token = ++stremioTvSwitchToken

        // Remembered before the flags are cleared, so revertSwitch and the catch block can restore
        // it.
        val previousChannel = stremioTvChannels.firstOrNull { it.isCurrent }
        for (other in stremioTvChannels) {
            other.isCurrent = false
            other.isSwitchingChannel = false
        }
        channel.isCurrent = true
        channel.isSwitchingChannel = true
        stremioTvChannelAdapter?.notifyDataSetChanged()

        try {
            val args = hashMapOf("channelId" to channel.id)
            (MainActivity.androidTvPlayerChannel ?: error("playback bridge unavailable")).invokeMethod(
                "requestStremioTvChannelSwitch",
                args,
                object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        // A newer switch or next request has superseded this one.
                        if (token != stremioTvSwitchToken) return
                        // Any reply that is not a map with a stream URL counts as a failed switch.
                        val url = (result as? Map<*, *>)?.get("url") as? String
                        if (result is Map<*, *> && !url.isNullOrEmpty()) {
                            // Only the in-progress flag is cleared here. isSwitchingChannel stays
                            // true until the player reports IDLE or another switch resets it.
                            stremioTvChannelSwitchInProgress = false
                            host.playStremioTvPlaybackMap(
                                channel,
                                result,
                                url,
                                result["title"] as? String ?: channel.nowPlayingTitle ?: channel.name,
                                false,
                            )
                            // Closes the guide once the new stream is ready, or after 10 seconds.
                            hideGuideWhenReady()
                        } else {
                            Toast.makeText(activity, "Channel switch failed", Toast.LENGTH_SHORT).show()
                            revertSwitch()
                        }
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        if (token != stremioTvSwitchToken) return
                        Toast.makeText(activity, "Channel switch failed: $errorMessage", Toast.LENGTH_SHORT).show()
                        revertSwitch()
                    }

                    override fun notImplemented() {
                        if (token != stremioTvSwitchToken) return
                        revertSwitch()
                    }

                    // Undoes the optimistic marking: previousChannel becomes current again, or no
                    // channel is current if there was none.
                    private fun revertSwitch() {
                        stremioTvChannelSwitchInProgress = false
                        channel.isSwitchingChannel = false
                        channel.isCurrent = false
                        previousChannel?.isCurrent = true
                        stremioTvChannelAdapter?.notifyDataSetChanged()
                    }
                },
            )
        } catch (e: Exception) {
            Log.e("AndroidTvPlayer", "switchToStremioTvChannel exception", e)
            stremioTvChannelSwitchInProgress = false
            channel.isSwitchingChannel = false
            channel.isCurrent = false
            previousChannel?.isCurrent = true
            stremioTvChannelAdapter?.notifyDataSetChanged()
        }
    }

    private fun toggleStremioTvGuide() {
        if (stremioTvGuideVisible) {
            hideStremioTvGuide()
            return
        }
        showStremioTvGuide()
    }

    /**
     * Detaches the pending listener and timeout. It does nothing when neither is set, so callers
     * invoke it freely before starting or ending a wait.
     */
    private fun cancelGuideWait() {
        guidePanelReadyListener?.let { host.player?.removeListener(it) }
        guidePanelReadyListener = null
        guidePanelTimeoutRunnable?.let { host.progressHandler.removeCallbacks(it) }
        guidePanelTimeoutRunnable = null
    }

    /**
     * Does nothing when the guide is hidden. Any earlier wait is cancelled first, so at most one
     * listener and one timeout are active at a time.
     */
    fun hideGuideWhenReady() {
        if (!stremioTvGuideVisible) return
        cancelGuideWait()

        // Hide the guide after 10 seconds even if playback never becomes ready.
        val timeout = Runnable {
            cancelGuideWait()
            if (stremioTvGuideVisible) {
                hideStremioTvGuide()
            }
        }
        guidePanelTimeoutRunnable = timeout
        // Posted on the host handler, so hideStremioTvGuide's cancelGuideWait can remove it.
        host.progressHandler.postDelayed(timeout, 10000L)

        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    // Playback went idle, not ready: the wait stops and the switching indicators
                    // are cleared, but the guide stays open.
                    Player.STATE_IDLE -> {
                        cancelGuideWait()
                        for (channel in stremioTvChannels) {
                            channel.isSwitchingChannel = false
                        }
                        stremioTvChannelAdapter?.notifyDataSetChanged()
                    }
                    // The first READY after the switch hides the guide and ends the wait.
                    Player.STATE_READY -> {
                        cancelGuideWait()
                        if (stremioTvGuideVisible) {
                            hideStremioTvGuide()
                        }
                    }
                }
            }
        }
        guidePanelReadyListener = listener
        host.player?.addListener(listener)
    }

    /**
     * Fades out over 150 ms, then sets GONE. Clearing the search text fires the TextWatcher, which
     * refilters to the full list.
     */
    fun hideStremioTvGuide() {
        stremioTvGuideVisible = false
        openingUpDownTime = null
        cancelGuideWait()
        // Cancels a running fade-in from showStremioTvGuide, so the two animations don't fight
        // over alpha.
        stremioTvGuideOverlay?.animate()?.cancel()
        stremioTvGuideOverlay?.animate()
            ?.alpha(0f)
            ?.setDuration(150L)
            ?.withEndAction { stremioTvGuideOverlay?.visibility = View.GONE }
            ?.start()
        stremioTvGuideSearch?.setText("")
    }

    /**
     * Returns true for auto-repeats of the key press that opened the guide, matched by its
     * downTime, so holding that key doesn't move through the list. Other events go to
     * TvGuideHeldUp.holdsInList.
     */
    fun holdsHeldUpInList(event: KeyEvent): Boolean {
        if (event.repeatCount > 0 && event.downTime == openingUpDownTime) {
            return true
        }
        return TvGuideHeldUp.holdsInList(stremioTvGuideList, event)
    }

    /**
     * Walks up the parent chain from the focused view. It returns true if the guide list is the
     * focused view or one of its ancestors.
     */
    fun isFocusInStremioTvGuideList(): Boolean {
        val list = stremioTvGuideList ?: return false
        var view: View? = activity.currentFocus
        while (view != null) {
            if (view == list) return true
            view = view.parent as? View
        }
        return false
    }

    /**
     * Plays the next item on the current channel. With finishOnFailure, every failure path closes
     * the activity, including having no current channel or no bridge.
     */
    fun requestStremioTvNext(finishOnFailure: Boolean = false) {
        if (stremioTvNextInProgress || stremioTvChannelSwitchInProgress) return

        val channel = stremioTvChannels.firstOrNull { it.isCurrent }
        if (channel == null) {
            Toast.makeText(activity, "Channel unavailable", Toast.LENGTH_SHORT).show()
            if (finishOnFailure) {
                activity.finish()
            }
            return
        }

        val androidTvPlayerChannel = MainActivity.androidTvPlayerChannel
        if (androidTvPlayerChannel == null) {
            Toast.makeText(activity, "Playback bridge unavailable", Toast.LENGTH_SHORT).show()
            if (finishOnFailure) {
                activity.finish()
            }
            return
        }

        // Shares the switch token, so a reply to an earlier switch arriving now is dropped.
        stremioTvNextInProgress = true
        val token = ++stremioTvSwitchToken
        // The overlay shows the expected title right away. It is replaced by the reply's title on
        // success.
        host.nextText.text = channel.nextUpTitle ?: channel.name
        host.nextSubtext.visibility = View.GONE
        host.fadeInNextOverlay()

        try {
            androidTvPlayerChannel.invokeMethod(
                "requestStremioTvNext",
                hashMapOf("channelId" to channel.id),
                object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        // A newer switch or next request has superseded this one.
                        if (token != stremioTvSwitchToken) return
                        // Cleared before the reply is checked, so a failed reply also allows a new
                        // request.
                        stremioTvNextInProgress = false
                        val url = (result as? Map<*, *>)?.get("url") as? String
                        if (result is Map<*, *> && !url.isNullOrEmpty()) {
                            val title = result["title"] as? String ?: channel.nextUpTitle ?: channel.name
                            host.nextText.text = title
                            host.playStremioTvPlaybackMap(channel, result, url, title, false)
                            // The overlay shows the new title for a moment, then hides.
                            host.progressHandler.postDelayed({ host.hideNextOverlay() }, 1500L)
                        } else {
                            Toast.makeText(activity, "Next item unavailable", Toast.LENGTH_SHORT).show()
                            failNext()
                        }
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        if (token != stremioTvSwitchToken) return
                        stremioTvNextInProgress = false
                        Toast.makeText(activity, errorMessage ?: "Failed to load next item", Toast.LENGTH_SHORT).show()
                        failNext()
                    }

                    override fun notImplemented() {
                        if (token != stremioTvSwitchToken) return
                        stremioTvNextInProgress = false
                        failNext()
                    }

                    // Hides the overlay and, if asked, closes the activity. The in-progress flag
                    // is cleared by each caller first.
                    private fun failNext() {
                        host.hideNextOverlay()
                        if (finishOnFailure) {
                            activity.finish()
                        }
                    }
                },
            )
        } catch (e: Exception) {
            Log.e("AndroidTvPlayer", "requestStremioTvNext exception", e)
            stremioTvNextInProgress = false
            host.hideNextOverlay()
            if (finishOnFailure) {
                activity.finish()
            }
        }
    }

    /**
     * Fades the overlay in over 200 ms and resets the search to the full list. It then scrolls to
     * the current channel, and 150 ms later focuses that row and requests guide data. The delay
     * gives the row time to be laid out before findViewHolderForAdapterPosition is used.
     */
    fun showStremioTvGuide() {
        openingUpDownTime = null
        stremioTvGuideVisible = true
        stremioTvGuideOverlay?.animate()?.cancel()
        stremioTvGuideOverlay?.visibility = View.VISIBLE
        stremioTvGuideOverlay?.alpha = 0f
        stremioTvGuideOverlay?.animate()?.alpha(1f)?.setDuration(200L)?.start()
        stremioTvGuideSearch?.setText("")
        // Called even though setText("") may already have refiltered through the watcher, so the
        // count and list are set here regardless.
        filterStremioTvChannels()
        updateStremioTvGuideHeader()
        stremioTvGuideList?.post {
            // Falls back to position 0 when there is no adapter.
            val position = stremioTvChannelAdapter?.getCurrentChannelPosition() ?: 0
            stremioTvGuideList?.scrollToPosition(position)
            stremioTvGuideList?.postDelayed({
                stremioTvGuideList?.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
                requestGuideDataForVisibleChannels()
            }, 150L)
        }
    }

    /**
     * Set after showStremioTvGuide, because that call resets openingUpDownTime to null.
     */
    fun showStremioTvGuideFromUp(openingUp: KeyEvent) {
        showStremioTvGuide()
        openingUpDownTime = openingUp.downTime
    }

    /**
     * Fills the now-playing header from the current channel. It leaves the header untouched when
     * no channel is current.
     */
    fun updateStremioTvGuideHeader() {
        val channel = stremioTvChannels.firstOrNull { it.isCurrent } ?: return
        stremioTvGuideNowPlaying?.visibility = View.VISIBLE
        stremioTvGuideCurrentName?.text = channel.name
        stremioTvGuideCurrentTitle?.text = buildNowPlayingText(channel)

        // A name like "news" gives "N". An empty name shows "?".
        val firstLetter = if (channel.name.isNotEmpty()) {
            channel.name[0].toString().uppercase(Locale.ROOT)
        } else {
            "?"
        }

        val poster = channel.nowPlayingPoster
        // With a poster the letter is hidden and the image loads. The letter comes back only if
        // loading fails.
        if (!poster.isNullOrEmpty()) {
            stremioTvGuideNowLetter?.visibility = View.GONE
            stremioTvGuideNowPoster?.visibility = View.VISIBLE
            val request = Glide.with(activity)
                .load(poster)
                .centerCrop()
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // Fall back to the channel's first letter when the poster can't be loaded.
                        stremioTvGuideNowPoster?.visibility = View.GONE
                        stremioTvGuideNowLetter?.text = firstLetter
                        stremioTvGuideNowLetter?.visibility = View.VISIBLE
                        // Returning true tells Glide the failure is handled, so it doesn't set its
                        // own error drawable.
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean,
                    ): Boolean = false
                })
            // Throws if the poster view was not found in setupStremioTvGuide.
            request.into(stremioTvGuideNowPoster!!)
            return
        }

        stremioTvGuideNowPoster?.visibility = View.GONE
        stremioTvGuideNowLetter?.text = firstLetter
        stremioTvGuideNowLetter?.visibility = View.VISIBLE
    }
}
