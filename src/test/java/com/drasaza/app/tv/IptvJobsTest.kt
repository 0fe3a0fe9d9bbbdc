package com.drasaza.app.tv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.drasaza.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Live TV as a user runs it: guide, zapping, EPG, start over, tuning. */
@RunWith(RobolectricTestRunner::class)
class IptvJobsTest {
    private val server = StreamServer()

    @After
    fun stop() = server.close()

    private fun channel(number: Int, name: String, group: String = "News", extra: Map<String, Any?> = emptyMap()) =
        mapOf("name" to name, "url" to "${server.baseUrl}/$name-600s.wav", "channelNumber" to number, "group" to group) + extra

    private fun open(answers: Map<String, Any?>, extra: Map<String, Any?> = emptyMap()): Pair<DartSide, AndroidTvTorrentPlayerActivity> {
        val dart = DartSide(answers).also { it.start() }
        val player = dart.openPlayer(mapOf(
            "contentType" to "iptv",
            "iptvChannels" to listOf(channel(1, "alpha"), channel(2, "beta"), channel(3, "gamma")),
        ) + extra).get()
        assertTrue(runUntil { player.player?.isPlaying == true })
        return dart to player
    }

    private fun AndroidTvTorrentPlayerActivity.playing() = player?.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()

    @Test
    fun guideShowsOverTheChannelSearchesAndPlaysThePick() {
        val found = listOf(channel(9, "delta", "Sport"))
        val (dart, player) = open(mapOf("requestIptvBrowse" to mapOf("channels" to found, "pageOffset" to 0, "totalChannels" to 1)),
            mapOf("currentIptvIndex" to 1))
        player.press(KeyEvent.KEYCODE_GUIDE)
        advance(500)
        val overlay = player.findViewById<View>(R.id.iptv_guide_overlay)
        val list = player.findViewById<RecyclerView>(R.id.iptv_guide_list)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(list.findViewHolderForAdapterPosition(1)!!.itemView, player.window.decorView.findFocus())
        val search = player.findViewById<EditText>(R.id.iptv_guide_search)
        search.requestFocus()
        search.setText("del")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(runUntil { list.adapter?.itemCount == 1 })
        assertEquals("del", dart.callsOf("requestIptvBrowse").last().argument<String>("query"))
        assertTrue(overlay.visibleTexts().any { "delta" in it })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        advance(500)
        assertEquals(View.GONE, overlay.visibility)
        assertTrue(runUntil { "delta" in player.playing() && player.player?.isPlaying == true })
    }

}
