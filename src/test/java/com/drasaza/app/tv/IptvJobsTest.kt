/*
 * Drives the TV player activity through live-TV scenarios under Robolectric: the guide overlay,
 * zapping, EPG and catch-up, recording, stream recovery and episode playback. DartSide answers
 * each method-channel call from a map of canned replies, which are either values or functions of
 * the MethodCall, and records every call so that tests can assert on its arguments. StreamServer
 * serves the channel URLs, routes some paths elsewhere, and logs the paths it is asked for. Most
 * tests call open() to reach a playing channel, then press keys, click views, advance the clock
 * and poll with runUntil. Each test runs with the default time zone shifted so that local time
 * reads noon, and stop() undoes this after closing the server.
 */
package com.drasaza.app.tv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.MimeTypes
import androidx.recyclerview.widget.RecyclerView
import com.drasaza.app.R
import com.drasaza.app.recording.LiveRecordingService
import com.drasaza.app.recording.RecordingRegistry
import com.drasaza.app.recording.RecordingScheduleStore
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.SimpleTimeZone
import java.util.TimeZone

/** Live TV as a user runs it: guide, zapping, EPG, start over, tuning. */
@RunWith(RobolectricTestRunner::class)
class IptvJobsTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own server and its own
     * request log.
     */
    private val server = StreamServer()
    /**
     * Kept so that stop() can put it back after noon() installs the shifted zone. For example, at
     * 03:00 UTC (10_800_000 ms into the day) the offset is 43_200_000 − 10_800_000 = +9 h, and at
     * 18:00 UTC it is −6 h; either way the local clock reads 12:00.
     */
    private val zone = TimeZone.getDefault()

    /** The schedule pane's days are local days: the tests' clock reads noon, so programmes hours away fall on today. */
    @Before
    fun noon() = TimeZone.setDefault(SimpleTimeZone((12 * 3_600_000 - System.currentTimeMillis() % 86_400_000).toInt(), "noon"))

    @After
    fun stop() {
        server.close()
        // Without this, later tests in the same JVM would run in the shifted zone.
        TimeZone.setDefault(zone)
    }

    /**
     * The channel name goes into the URL path, so "name" in playing() identifies the channel. For
     * example, channel(9, "delta", "Sport") plays baseUrl/delta-600s.wav. Entries in extra come
     * last in the map sum, so they override the defaults.
     */
    private fun channel(number: Int, name: String, group: String = "News", extra: Map<String, Any?> = emptyMap()) =
        mapOf("name" to name, "url" to "${server.baseUrl}/$name-600s.wav", "channelNumber" to number, "group" to group) + extra

    /**
     * Keys in extra replace the default payload keys. aFutureProgrammeInTheScheduleCanBeRecorded
     * relies on this to swap out the three-channel list for a single channel.
     */
    private fun open(answers: Map<String, Any?>, extra: Map<String, Any?> = emptyMap()): Pair<DartSide, AndroidTvTorrentPlayerActivity> {
        val dart = DartSide(answers).also { it.start() }
        val player = dart.openPlayer(mapOf(
            "contentType" to "iptv",
            "iptvChannels" to listOf(channel(1, "alpha"), channel(2, "beta"), channel(3, "gamma")),
        ) + extra).get()
        // Every caller then starts from a channel that is already playing, with alpha at index 0
        // unless currentIptvIndex says otherwise.
        assertTrue(runUntil { player.player?.isPlaying == true })
        return dart to player
    }

    /**
     * Returns an empty string when there is no current item, so checks such as "x" in playing()
     * are simply false.
     */
    private fun AndroidTvTorrentPlayerActivity.playing() = player?.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()

    @Test
    fun guideShowsOverTheChannelSearchesAndPlaysThePick() {
        val found = listOf(channel(9, "delta", "Sport"))
        // currentIptvIndex 1 makes beta the current channel. The browse answer holds only delta,
        // which is not among the loaded channels.
        val (dart, player) = open(mapOf("requestIptvBrowse" to mapOf("channels" to found, "pageOffset" to 0, "totalChannels" to 1)),
            mapOf("currentIptvIndex" to 1))
        player.press(KeyEvent.KEYCODE_GUIDE)
        advance(500)
        val overlay = player.findViewById<View>(R.id.iptv_guide_overlay)
        val list = player.findViewById<RecyclerView>(R.id.iptv_guide_list)
        assertEquals(View.VISIBLE, overlay.visibility)
        // Focus lands on the row of the current channel, which is adapter position 1 for beta.
        assertEquals(list.findViewHolderForAdapterPosition(1)!!.itemView, player.window.decorView.findFocus())
        val search = player.findViewById<EditText>(R.id.iptv_guide_search)
        search.requestFocus()
        search.setText("del")
        // The IME search action submits the query. Because the canned browse answer holds only
        // delta, the list then shrinks to one row.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(runUntil { list.adapter?.itemCount == 1 })
        assertEquals("del", dart.callsOf("requestIptvBrowse").last().argument<String>("query"))
        assertTrue(overlay.visibleTexts().any { "delta" in it })
        // Picking a row both closes the overlay and tunes to that channel.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        advance(500)
        assertEquals(View.GONE, overlay.visibility)
        assertTrue(runUntil { "delta" in player.playing() && player.player?.isPlaying == true })
    }

    @Test
    fun guidePickersBrowseTheChosenSourceAndCategoryAndALongPressFavorites() {
        val answer = mapOf("channels" to listOf(channel(4, "delta", "Sport")), "categories" to listOf("News", "Sport"), "pageOffset" to 0, "totalChannels" to 1)
        val sources = listOf(mapOf("id" to "a", "name" to "Alpha IPTV"), mapOf("id" to "b", "name" to "Beta IPTV"), mapOf("id" to "fav", "name" to "Favorites", "isFavorites" to true))
        // The third source is marked isFavorites. Its id, "fav", is what the favorites nav button
        // later browses.
        val (dart, player) = open(mapOf("requestIptvBrowse" to answer), mapOf("iptvSources" to sources, "iptvSourceId" to "a"))
        fun lastBrowse(key: String) = dart.callsOf("requestIptvBrowse").lastOrNull()?.argument<String>(key)
        fun dialogView() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<ViewGroup>(android.R.id.content)
        player.findViewById<View>(R.id.drasaza_playlist_button).performClick()
        advance(500)
        player.findViewById<View>(R.id.iptv_source_button).performClick()
        // Item position 1 in the source picker is "Beta IPTV", so the next browse must carry
        // sourceId "b".
        dialogView().find<ListView>()!!.performItemClick(null, 1, 1L)
        assertTrue(runUntil { lastBrowse("sourceId") == "b" })
        player.findViewById<View>(R.id.iptv_category_button).performClick()
        // Runs pending main-thread work so that the category dialog's rows exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // Sport is only second in categories but sits at adapter position 2, so the picker puts
        // another row ahead of the categories.
        dialogView().find<RecyclerView>()!!.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertTrue(runUntil { lastBrowse("category") == "Sport" })
        // No iptvLists are given here, so a long press sends setIptvFavorite directly rather than
        // opening a list dialog.
        player.findViewById<RecyclerView>(R.id.iptv_guide_list).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        val favorite = dart.awaitCall("setIptvFavorite")
        assertEquals(true to "delta", favorite.argument<Boolean>("isFavorite") to favorite.argument<String>("name"))
        player.findViewById<View>(R.id.iptv_nav_favorites).performClick()
        assertTrue(runUntil { lastBrowse("sourceId") == "fav" })
        player.findViewById<View>(R.id.iptv_nav_close).performClick()
        advance(500)
        assertEquals(View.GONE, player.findViewById<View>(R.id.iptv_guide_overlay).visibility)
    }

    @Test
    fun theGuideOpensOnThePayloadsSourceNameAndCategories() {
        // No canned answers are supplied, so the source name and the categories can only come from
        // the payload.
        val (_, player) = open(emptyMap(), mapOf("iptvSources" to listOf(mapOf("id" to "a", "name" to "Alpha IPTV")), "iptvSourceId" to "a",
            "iptvCategories" to listOf("News", "Sport")))
        player.press(KeyEvent.KEYCODE_GUIDE)
        advance(500)
        assertEquals("Alpha IPTV", player.findViewById<TextView>(R.id.iptv_source_button).text.toString())
        player.findViewById<View>(R.id.iptv_category_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<ViewGroup>(android.R.id.content)
        assertTrue(dialog.visibleTexts().toString(), dialog.visibleTexts().containsAll(listOf("News", "Sport")))
    }

    @Test
    fun withUserListsALongPressTogglesTheChannelsListMembership() {
        val lists = listOf(mapOf("id" to "fav", "name" to "Favorites", "isBuiltin" to true), mapOf("id" to "kids", "name" to "Kids"))
        // Membership says alpha is already in "fav" only, so toggling "kids" should add it.
        val (dart, player) = open(mapOf("getIptvChannelListMembership" to mapOf("listIds" to listOf("fav"))), mapOf("iptvLists" to lists))
        player.press(KeyEvent.KEYCODE_GUIDE)
        player.findViewById<RecyclerView>(R.id.iptv_guide_list).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        val rows = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<ViewGroup>(android.R.id.content).find<RecyclerView>()!!
        // Waits until the second row is bound before it is clicked.
        assertTrue(runUntil { rows.findViewHolderForAdapterPosition(1) != null })
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val toggle = dart.awaitCall("setIptvChannelInList")
        // The clicked row is Kids, which was not in listIds, so the toggle asks to add it (inList
        // true) for alpha, the channel at position 0.
        assertEquals(Triple("kids", true, "alpha"), Triple(toggle.argument<String>("listId"), toggle.argument<Boolean>("inList"), toggle.argument<String>("name")))
    }

    @Test
    fun zappingPastTheLastChannelOfACategoryPlaysTheNextCategory() {
        val pages = mapOf("News" to listOf(channel(1, "alpha"), channel(2, "beta"), channel(3, "gamma")), "Sport" to listOf(channel(7, "omega", "Sport")))
        // The answer depends on the category argument: News gives three channels, Sport gives
        // omega, and both category names are returned each time.
        val (dart, player) = open(mapOf("requestIptvBrowse" to { call: MethodCall ->
            val page = pages[call.argument<String>("category")].orEmpty()
            mapOf("channels" to page, "pageOffset" to 0, "totalChannels" to page.size, "categories" to pages.keys.toList(), "selectedCategory" to call.argument<String>("category"))
        }))
        player.press(KeyEvent.KEYCODE_GUIDE)
        player.findViewById<RecyclerView>(R.id.iptv_guide_list).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // Playing gamma, the last News channel, makes the player ask for the Sport page before
        // CHANNEL_UP is pressed.
        assertTrue(runUntil { "gamma" in player.playing() && dart.callsOf("requestIptvBrowse").any { it.argument<String>("category") == "Sport" } })
        // Keeps the gamma channel object so that its isCurrent flag can be checked after the zap.
        val gamma = player.iptvChannels[player.currentIptvIndex]
        player.press(KeyEvent.KEYCODE_CHANNEL_UP)
        assertTrue(runUntil { "omega" in player.playing() && player.player?.isPlaying == true })
        // The channel left behind in the other category is no longer the current one.
        assertFalse(gamma.isCurrent)
    }

    @Test
    fun zappingWrapsShowsTheBannerAndJumpsByNumber() {
        // Omega (number 7) exists only in the browse answer, not in the three loaded channels, so
        // the jump to 7 depends on that reply.
        val (_, player) = open(mapOf("requestIptvBrowse" to mapOf("channels" to listOf(channel(7, "omega")))), mapOf("currentIptvIndex" to 2))
        val banner = player.iptvZapBannerController
        // From index 2 (gamma, the last channel), CHANNEL_UP wraps around to alpha.
        player.press(KeyEvent.KEYCODE_CHANNEL_UP)
        assertTrue(runUntil { "alpha" in player.playing() })
        assertEquals(listOf("1", "A", "alpha"), banner.iptvZapBanner!!.visibleTexts())
        // Moves just past the banner's auto-hide delay.
        advance(TvIptvZapBannerController.AUTO_HIDE_MS + 100)
        assertEquals(View.GONE, banner.iptvZapBanner!!.visibility)
        // Going back from alpha wraps to gamma.
        player.findViewById<View>(R.id.drasaza_prev_button).performClick()
        assertTrue(runUntil { "gamma" in player.playing() })
        player.findViewById<View>(R.id.iptv_jump_channel_button).performClick()
        // Each jump waits for the dialog, types the number, confirms, then runs the follow-up
        // main-thread work.
        fun jump(number: String) {
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            (dialog.findViewById<View>(android.R.id.content) as ViewGroup).find<EditText>()!!.setText(number)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        jump("7")
        assertTrue(runUntil { "omega" in player.playing() })
        player.findViewById<View>(R.id.iptv_jump_channel_button).performClick()
        // Channel 5 is neither loaded nor in the browse answer, so only a toast results.
        jump("5")
        assertEquals("Channel 5 was not found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun nowNextShowAndTheScheduleReplaysAPastProgramme() {
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        fun programme(title: String, start: Long, stop: Long) = mapOf("title" to title, "startMs" to start, "stopMs" to stop, "hasArchive" to true)
        // "Early Show" runs from 09:00 to 10:00 local and "Morning News" from 11:30 to 12:30, so
        // both fall on today under the noon clock. Both have an archive.
        val epg = mapOf(
            "now" to programme("Morning News", now - hour / 2, now + hour / 2), "next" to mapOf("title" to "Weather", "startMs" to now + hour / 2),
            "schedule" to listOf(programme("Early Show", now - 3 * hour, now - 2 * hour), programme("Morning News", now - hour / 2, now + hour / 2)),
        )
        val nowNext = "Now: Morning News › Next: Weather"
        val (dart, player) = open(mapOf("requestIptvEpg" to epg, "requestIptvCatchup" to mapOf("url" to "${server.baseUrl}/early-60s.wav")))
        // Runs of whitespace are collapsed before comparing, so line breaks in the rendered text
        // do not affect the match.
        assertTrue(runUntil { player.iptvZapBannerController.iptvZapBanner!!.visibleTexts().any { it.replace(Regex("\\s+"), " ") == nowNext } })
        player.press(KeyEvent.KEYCODE_GUIDE)
        advance(500)
        assertEquals(nowNext, player.findViewById<TextView>(R.id.iptv_guide_current_epg).text.replace(Regex("\\s+"), " "))
        // DPAD_RIGHT moves from the channel list to the schedule pane.
        player.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        val schedule = player.findViewById<RecyclerView>(R.id.iptv_epg_list)
        assertTrue(runUntil { schedule.adapter?.itemCount == 2 })
        player.findViewById<View>(R.id.iptv_epg_day_tomorrow).performClick()
        // Tomorrow has no programmes, since both programmes are within hours of local noon today.
        assertEquals(0, schedule.adapter?.itemCount)
        player.findViewById<View>(R.id.iptv_epg_day_today).performClick()
        schedule.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(runUntil { "early" in player.playing() && player.player?.isPlaying == true })
        // The catch-up request carries the programme's own start, now − 3 h, and the returned URL
        // is what plays.
        assertEquals(now - 3 * hour, dart.callsOf("requestIptvCatchup").single().argument<Long>("startMs"))
    }

    @Test
    fun aFutureProgrammeInTheScheduleCanBeRecorded() {
        val start = System.currentTimeMillis() + 3_600_000L
        val epg = mapOf("schedule" to listOf(mapOf("title" to "Late Film", "startMs" to start, "stopMs" to start + 3_600_000L, "hasArchive" to false)))
        // The .ts path the channel advertises is served from a different route.
        server.routes["/live/u/p/5.ts"] = "/five-600s.wav"
        val (_, player) = open(mapOf("requestIptvEpg" to epg), mapOf("iptvChannels" to listOf(mapOf("name" to "five", "url" to "${server.baseUrl}/live/u/p/5.ts"))))
        // Allows exact alarms in the shadow AlarmManager before the recording is confirmed.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        player.press(KeyEvent.KEYCODE_GUIDE)
        player.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        val schedule = player.findViewById<RecyclerView>(R.id.iptv_epg_list)
        assertTrue(runUntil { schedule.adapter?.itemCount == 1 })
        schedule.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The saved schedule entry is found by channel URL plus start time, and it keeps the
        // programme title and the channel name.
        val saved = RecordingScheduleStore.findDuplicate(player, "${server.baseUrl}/live/u/p/5.ts", start)!!
        assertEquals("Late Film" to "five", saved.title to saved.channelName)
    }

    @Test
    fun startOverPlaysTheProgrammeFromItsStartAndGoLiveReturns() {
        val now = System.currentTimeMillis()
        // The programme began 10 minutes ago and has an archive, which is what makes Start Over
        // available.
        val epg = mapOf("now" to mapOf("title" to "Match", "startMs" to now - 600_000, "stopMs" to now + 600_000, "hasArchive" to true))
        val (dart, player) = open(mapOf("requestIptvEpg" to epg, "requestIptvCatchup" to mapOf("url" to "${server.baseUrl}/match-1200s.wav")))
        val startOver = player.findViewById<TextView>(R.id.iptv_start_over_button)
        assertTrue(runUntil { startOver.visibility == View.VISIBLE && startOver.text == "Start Over" })
        startOver.performClick()
        assertTrue(runUntil { "match" in player.playing() && player.player?.isPlaying == true })
        // Exactly one catch-up request is made, and it is flagged startOver.
        assertEquals(true, dart.callsOf("requestIptvCatchup").single().argument<Boolean>("startOver"))
        assertEquals("Go Live", startOver.text.toString())
        player.findViewById<View>(R.id.iptv_start_over_seek_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The seek button shows the progress bar and gives it focus.
        assertEquals(View.VISIBLE, player.cinemaProgressContainer?.visibility)
        assertEquals(player.cinemaProgressContainer, player.window.decorView.findFocus())
        // Pressing the same button, now labelled Go Live, returns to the live alpha stream.
        startOver.performClick()
        assertTrue(runUntil { "alpha" in player.playing() && player.player?.isPlaying == true })
        assertEquals("Start Over", startOver.text.toString())
    }

    @Test
    fun aLostLiveStreamIsRetunedThenSurrendersAndPlayRetries() {
        val dart = DartSide().also { it.start() }
        // No route serves /lost, so the first load fails with a player error.
        val player = dart.openPlayer(mapOf("iptvChannels" to listOf(mapOf("name" to "lost", "url" to "${server.baseUrl}/lost")))).get()
        fun requests() = synchronized(server.requests) { server.requests.count { it == "/lost" } }
        fun shows(text: String) = player.window.decorView.visibleTexts().contains(text)
        assertTrue(runUntil { requests() == 1 && player.player?.playerError != null })
        // Just over a second later the first retune issues the second request.
        advance(1_100)
        assertTrue(runUntil { requests() == 2 })
        assertTrue(shows("Reconnecting…"))
        // Twelve two-second steps give 24 s of clock time. runUntil with a never-true condition
        // only spends its timeout, which lets each retry's request arrive before the next advance.
        for (i in 0 until 12) { advance(2_000); runUntil(300) { false } }
        // One initial request plus MAX_ATTEMPTS retunes, and no more after that.
        assertEquals(1 + IptvLiveRecovery.MAX_ATTEMPTS, requests())
        assertTrue(shows("Stream lost — press play to retry"))
        // Surrendering is shown in the player's own text, not as a toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        player.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // Play/pause starts recovery again, which adds exactly one more request.
        assertTrue(runUntil { requests() == 2 + IptvLiveRecovery.MAX_ATTEMPTS })
        assertTrue(shows("Reconnecting…"))
    }

    /** A live HLS channel that stalls twice, so its `.ts` twin (served as [twin]) is tried. */
    private fun twinTrial(twin: String?): AndroidTvTorrentPlayerActivity {
        // The HLS route is set to null while the twin path is served as given.
        server.routes += mapOf("/live/u/p/1.m3u8" to null, "/live/u/p/1.ts" to twin)
        val dart = DartSide().also { it.start() }
        val player = dart.openPlayer(mapOf("iptvChannels" to listOf(mapOf("name" to "one", "url" to "${server.baseUrl}/live/u/p/1.m3u8")))).get()
        fun requests(path: String) = synchronized(server.requests) { server.requests.count { it == path } }
        assertTrue(runUntil { requests("/live/u/p/1.m3u8") == 1 })
        // Each wait covers STALL_MS plus a margin past the retune delay.
        advance(IptvLiveRecovery.STALL_MS + 1_100) // stalls, retunes
        assertTrue(runUntil { requests("/live/u/p/1.m3u8") == 2 })
        advance(IptvLiveRecovery.STALL_MS + 2_100) // stalls again: the twin is tried
        assertTrue(runUntil { requests("/live/u/p/1.ts") == 1 && player.playing().endsWith(".ts") })
        return player
    }

    @Test
    fun aStallingHlsChannelKeepsItsTsTwinOnceFramesRise() {
        val player = twinTrial("/twin-600s.wav")
        assertTrue(runUntil { player.player?.isPlaying == true })
        // Fifty seconds of playback on the twin.
        repeat(50) { advance(1_000) }
        assertTrue(player.playing().endsWith(".ts") && player.player?.isPlaying == true)
        // Once frames rise, the twin is remembered as the preferred URL for this HLS URL.
        assertEquals("${server.baseUrl}/live/u/p/1.ts", player.iptvTuneController.trial.iptvTwinPreferredUrls["${server.baseUrl}/live/u/p/1.m3u8"])
    }

    @Test
    fun aTsTwinWithoutFramesGivesWayToTheHlsUrl() {
        val player = twinTrial(null)
        // With no frames from the twin, the player returns to the HLS URL within 41 seconds.
        repeat(41) { advance(1_000) }
        assertTrue(player.playing().endsWith(".m3u8"))
    }

    @Test
    fun aTsStreamThatStallsTwiceIsPinnedToStrictTsDemuxing() {
        server.routes["/live/u/p/9.ts"] = null
        val dart = DartSide().also { it.start() }
        val player = dart.openPlayer(mapOf("iptvChannels" to listOf(mapOf("name" to "nine", "url" to "${server.baseUrl}/live/u/p/9.ts")))).get()
        advance(IptvLiveRecovery.STALL_MS + 1_100)
        // A single stall does not yet switch on strict TS demuxing; the second stall does.
        assertEquals(false, player.iptvStrictTsActive)
        advance(IptvLiveRecovery.STALL_MS + 2_100)
        assertEquals(true, player.iptvStrictTsActive)
    }

    @Test
    fun anHlsStreamThatFailsAsUnrecognizedIsRetriedAsHls() {
        // The path has no extension but serves a media playlist.
        server.routes["/live/7"] = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg-600s.wav\n"
        val dart = DartSide().also { it.start() }
        val player = dart.openPlayer(mapOf("iptvChannels" to listOf(mapOf("name" to "seven", "url" to "${server.baseUrl}/live/7")))).get()
        assertTrue(runUntil { player.playing().endsWith("/live/7") && player.player?.isPlaying == true })
        assertEquals(MimeTypes.APPLICATION_M3U8, player.player!!.currentMediaItem!!.localConfiguration!!.mimeType)
        // The first load of /live/7 fails as unrecognized. The second loads it as HLS, and the
        // segment is then resolved relative to /live/7.
        assertEquals(listOf("/live/7", "/live/7", "/live/seg-600s.wav"), synchronized(server.requests) { server.requests.toList() })
    }

    @Test
    fun aSeriesAudioLanguageChoiceIsSavedThroughTheDartSide() {
        fun rendition(name: String, lang: String) = "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"$name\",LANGUAGE=\"$lang\",URI=\"$lang.m3u8\"\n"
        // A master playlist with two audio renditions, English and Deutsch, in one group.
        server.routes["/show/1.m3u8"] = "#EXTM3U\n" + rendition("English", "en") + rendition("Deutsch", "de") + "#EXT-X-STREAM-INF:BANDWIDTH=1,AUDIO=\"a\"\nep-600s.wav\n"
        val dart = DartSide(mapOf("recordIptvWatch" to true)).also { it.start() }
        val player = dart.openPlayer(mapOf("iptvChannels" to listOf(mapOf("name" to "ep1", "url" to "${server.baseUrl}/show/1.m3u8",
            "contentType" to "episodes", "seriesId" to "s1", "sourceId" to "src")))).get()
        assertTrue(runUntil { player.player?.isPlaying == true })
        player.findViewById<View>(R.id.drasaza_audio_button).performClick()
        advance(300)
        // The click goes to the text's parent, the selectable row.
        player.window.decorView.findText("Deutsch")!!.let { it.parent as View }.performClick()
        val saved = dart.awaitCall("saveIptvSeriesAudio")
        // The series key joins sourceId and seriesId with "::".
        assertEquals("src::s1" to "de", saved.argument<String>("seriesKey") to saved.argument<String>("lang"))
    }

    @Test
    fun episodesResumeCheckpointAndStepToTheNextAndBack() {
        fun episode(n: Int, extra: Map<String, Any?> = emptyMap()) = mapOf("name" to "ep$n", "url" to "${server.baseUrl}/ep$n-120s.wav",
            "contentType" to "episodes", "seriesId" to "s1", "season" to 1, "episode" to n) + extra
        val dart = DartSide(mapOf("recordIptvWatch" to true)).also { it.start() }
        val player = dart.openPlayer(mapOf("iptvChannels" to listOf(episode(1, mapOf("resumePositionMs" to 30_000)), episode(2)))).get()
        // Playback resumes from resumePositionMs, at 30 s or later.
        assertTrue(runUntil { player.player?.isPlaying == true && player.player!!.currentPosition >= 30_000 })
        // The first episode has no previous episode but does have a next one.
        assertEquals(View.GONE to View.VISIBLE, player.iptvPrevButton?.visibility to player.iptvNextButton?.visibility)
        advance(5_000)
        player.findViewById<View>(R.id.drasaza_next_button).performClick()
        assertTrue(runUntil { "ep2" in player.playing() && player.player?.isPlaying == true })
        // Exactly one watch record is sent, and it is for ep2.
        assertEquals("ep2", dart.callsOf("recordIptvWatch").single().argument<String>("name"))
        val saved = player.iptvChannels[0].resumePositionMs
        // Worked example: 30 s resumed plus about 5 s played gives at least 34_000 ms,
        // checkpointed into ep1 when moving to ep2.
        assertTrue(saved >= 34_000)
        player.findViewById<View>(R.id.drasaza_prev_button).performClick()
        assertTrue(runUntil { "ep1" in player.playing() && player.player?.isPlaying == true })
        assertTrue(player.player!!.currentPosition >= saved)
    }

    @Test
    fun recordStartsAndStopsTheServiceAndShowsTheRegistryState() {
        val (_, player) = open(emptyMap())
        val record = player.findViewById<TextView>(R.id.iptv_record_button)
        assertEquals("Record", record.text.toString())
        record.performClick()
        val start = shadowOf(player).nextStartedService
        assertEquals(LiveRecordingService::class.java.name, start.component?.className)
        assertTrue("alpha" in start.getStringExtra("extra_url")!!)
        val taskId = start.getStringExtra("extra_task_id")!!
        // Promotes the task to a live recording under the id that the start intent carried.
        RecordingRegistry.promoteToLive(taskId, RecordingRegistry.Live(start.getStringExtra("extra_url")!!, "alpha", "a.ts", 0L))
        RecordingRegistry.notifyChanged()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Stop", record.text.toString())
        record.performClick()
        val stop = shadowOf(player).nextStartedService
        // Stopping sends the STOP action with the same task id.
        assertEquals("com.drasaza.app.recording.action.STOP" to taskId, stop.action to stop.getStringExtra("extra_task_id"))
        RecordingRegistry.live.remove(taskId)
        RecordingRegistry.notifyChanged()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Record", record.text.toString())
    }

    @Test
    fun aStremioChannelPlaysItsFirstWorkingCandidateAndReportsIt() {
        // The first candidate has no route, so playback has to fall through to the second.
        val candidates = listOf(mapOf("url" to "${server.baseUrl}/gone", "label" to "1080p A"), mapOf("url" to "${server.baseUrl}/good-600s.wav", "label" to "720p B"))
        val dart = DartSide(mapOf("requestIptvStreamUrls" to mapOf("candidates" to candidates))).also { it.start() }
        val player = dart.openPlayer(mapOf("iptvChannels" to listOf(mapOf("name" to "Addon TV", "url" to "stremio:tv:1")))).get()
        assertTrue(runUntil { "good" in player.playing() && player.player?.isPlaying == true })
        // The stremio: URL is not played directly; it is sent once to Dart to get the candidates.
        assertEquals("stremio:tv:1", dart.callsOf("requestIptvStreamUrls").single().argument<String>("url"))
        assertTrue(runUntil { dart.callsOf("reportIptvStreamResult").any { it.argument<Boolean>("ok") == true } })
        // The success report names the candidate that actually played.
        assertEquals("${server.baseUrl}/good-600s.wav", dart.callsOf("reportIptvStreamResult").last().argument<String>("url"))
    }

    /**
     * Waits for at least one call, then requires exactly one, because single() throws if there are
     * more.
     */
    private fun DartSide.awaitCall(method: String) = apply { assertTrue(runUntil { callsOf(method).isNotEmpty() }) }.callsOf(method).single()

    /**
     * Lazily walks the view and all of its descendants in pre-order, parents before children.
     */
    private fun View.tree(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).tree() } } ?: emptySequence())
    private inline fun <reified T : View> View.find(): T? = tree().filterIsInstance<T>().firstOrNull()
    /**
     * Matches only a TextView whose whole text equals the argument.
     */
    private fun View.findText(text: String): TextView? = tree().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

}
