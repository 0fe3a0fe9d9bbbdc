/*
 * Handles the reply to a lookup that jumps to one IPTV channel by its number, sent over a Flutter
 * MethodChannel. Each callback first checks its token against guide.iptvZapRequestToken, so only
 * the reply to the newest request is acted on. It then clears the in-flight flag and drains any
 * queued zap inputs. On success it finds the requested channel in the returned page, records
 * source and live content type on the guide and host, and installs the page as the zap window. It
 * then plays the matching entry from host.iptvChannels and prefetches the pages on either side.
 */
package com.drasaza.app.tv

import android.widget.Toast
import io.flutter.plugin.common.MethodChannel

internal class TvIptvZapPagerRequestIptvChannelJumpClosure(
    private val token: Int,
    private val pager: TvIptvZapPager,
    private val channelNumber: Int,
) : MethodChannel.Result {
    override fun success(result: Any?) {
        // A newer request changes the token, so a reply to an earlier one is ignored without
        // touching the in-flight flag or the pending inputs.
        if (token != pager.guide.iptvZapRequestToken) {
            return
        }
        pager.guide.iptvZapRequestInFlight = false
        val payload = result as? Map<*, *>
        // A reply that is not a map, or that sets channelNotFound to true, ends the jump with a
        // toast, and pending inputs are still drained.
        if (payload == null || payload["channelNotFound"] == true) {
            Toast.makeText(pager.activity, "Channel $channelNumber was not found", Toast.LENGTH_SHORT).show()
            pager.drainPendingIptvZapInputs()
            return
        }
        val channels = parseIptvChannels(payload["channels"] as? List<*> ?: emptyList<Any>())
        // Only an entry whose channelNumber equals the requested one counts, e.g. asking for 42
        // from a page holding 40, 41 and 42 picks the third entry.
        val channel = channels.firstOrNull { it.channelNumber == channelNumber }
        if (channel == null) {
            Toast.makeText(pager.activity, "Channel $channelNumber was not found", Toast.LENGTH_SHORT).show()
            pager.drainPendingIptvZapInputs()
            return
        }
        // Empty strings count as absent, so they do not overwrite an id or name that is already
        // stored.
        val sourceId = (payload["sourceId"] as? String)?.takeIf { it.isNotEmpty() }
        if (sourceId != null) {
            pager.guide.iptvZapSourceId = sourceId
            pager.host.iptvSourceId = sourceId
        }
        val sourceName = (payload["sourceName"] as? String)?.takeIf { it.isNotEmpty() }
        if (sourceName != null) {
            pager.guide.iptvZapSourceName = sourceName
            pager.guide.iptvSourceName = sourceName
        }
        val group = (payload["selectedCategory"] as? String)?.takeIf { it.isNotEmpty() }
        val categories = (payload["categories"] as? List<*>)?.filterIsInstance<String>()?.filter { it.isNotEmpty() }.orEmpty()
        pager.guide.iptvZapContentType = "live"
        pager.guide.iptvContentType = "live"
        // Claim the UI context before installing the resolved zap window so
        // TvIptvZapPagerRequestIptvZapPageClosure does not reject callbacks from later page requests.
        pager.guide.iptvZapOwnsUiContext = true
        pager.guide.iptvZapPagingActive = true
        // A negative offset becomes 0, and a missing total falls back to the page size, e.g. 25
        // parsed channels with no totalChannels gives a total of 25.
        val loadedOffset = (payload["pageOffset"] as? Number)?.toInt()?.coerceAtLeast(0) ?: 0
        val loadedTotal = (payload["totalChannels"] as? Number)?.toInt()?.coerceAtLeast(0) ?: channels.size
        pager.installIptvZapWindow(
            channels = channels,
            offset = loadedOffset,
            total = loadedTotal,
            category = group,
            categories = categories,
            anchored = false,
        )
        // The channel to play is looked up in host.iptvChannels rather than the parsed list, and
        // if it is not found the method returns before draining inputs or prefetching.
        val persistedChannel = pager.host.iptvChannels.find { it.channelNumber == channelNumber } ?: return
        pager.guide.navigator.switchToIptvChannel(persistedChannel, checkpoint = false)
        pager.drainPendingIptvZapInputs()
        // Prefetches one page forward and one back from the installed window.
        pager.prefetchIptvZapPage(1)
        pager.prefetchIptvZapPage(-1)
    }

    override fun error(code: String, message: String?, details: Any?) {
        if (token != pager.guide.iptvZapRequestToken) {
            return
        }
        pager.guide.iptvZapRequestInFlight = false
        Toast.makeText(pager.activity, message ?: "Unable to look up that channel", Toast.LENGTH_SHORT).show()
        pager.drainPendingIptvZapInputs()
    }

    override fun notImplemented() {
        if (token != pager.guide.iptvZapRequestToken) {
            return
        }
        pager.guide.iptvZapRequestInFlight = false
        Toast.makeText(pager.activity, "Channel lookup is unavailable", Toast.LENGTH_SHORT).show()
        pager.drainPendingIptvZapInputs()
    }
}
