/*
 * Handles the reply to a request for one page of the zap channel list. Each callback clears the
 * in-flight flag whenever its token is still the newest. It applies the result only while the
 * token, the UI context token and iptvZapOwnsUiContext all still match. A successful reply records
 * source, name and content type, then passes the parsed page to onLoaded. A failure or a non-map
 * reply discards queued zap inputs and calls onFailure if one was given.
 */
package com.drasaza.app.tv

import android.widget.Toast
import io.flutter.plugin.common.MethodChannel

internal class TvIptvZapPagerRequestIptvZapPageClosure(
    private val token: Int,
    private val pager: TvIptvZapPager,
    private val uiContext: Int,
    private val onFailure: (() -> Unit)?,
    private val onLoaded: (List<IptvChannelEntry>, Int, Int, String?, List<String>) -> Unit,
) : MethodChannel.Result {
    override fun success(result: Any?) {
        // The flag is cleared even when the reply is dropped below because the UI context has
        // since changed.
        if (token == pager.guide.iptvZapRequestToken) {
            pager.guide.iptvZapRequestInFlight = false
        }
        // The reply is stale if a newer request was sent, the UI context token moved on, or the
        // zap pager no longer owns the UI context.
        if (token != pager.guide.iptvZapRequestToken
            || uiContext != pager.guide.iptvUiContextToken
            || !pager.guide.iptvZapOwnsUiContext
        ) {
            return
        }
        // A reply that is not a map is handled like an error, except that no toast is shown.
        val payload = result as? Map<*, *> ?: run {
            pager.guide.iptvZapPendingInputs.clear()
            onFailure?.invoke()
            return
        }
        (payload["sourceId"] as? String)?.takeIf { it.isNotEmpty() }?.let { sourceId ->
            pager.guide.iptvZapSourceId = sourceId
            pager.host.iptvSourceId = sourceId
        }
        (payload["sourceName"] as? String)?.takeIf { it.isNotEmpty() }?.let { sourceName ->
            pager.guide.iptvZapSourceName = sourceName
            pager.guide.iptvSourceName = sourceName
        }
        (payload["contentType"] as? String)?.takeIf { it.isNotEmpty() }?.let { contentType ->
            pager.guide.iptvZapContentType = contentType
            pager.guide.iptvContentType = contentType
        }
        val channels = parseIptvChannels(payload["channels"] as? List<*> ?: emptyList<Any>())
        // A negative offset becomes 0, and a missing total falls back to the page size, e.g. 20
        // channels with no totalChannels gives 20.
        val offset = (payload["pageOffset"] as? Number)?.toInt()?.coerceAtLeast(0) ?: 0
        val total = (payload["totalChannels"] as? Number)?.toInt()?.coerceAtLeast(0) ?: channels.size
        onLoaded(
            channels,
            offset,
            total,
            (payload["selectedCategory"] as? String)?.takeIf { it.isNotEmpty() },
            (payload["categories"] as? List<*>)?.filterIsInstance<String>()?.filter { it.isNotEmpty() }.orEmpty(),
        )
    }

    override fun error(code: String, message: String?, details: Any?) {
        if (token == pager.guide.iptvZapRequestToken) {
            pager.guide.iptvZapRequestInFlight = false
        }
        // The pending inputs are cleared, onFailure is called and a toast is shown only when all
        // three ownership checks still pass.
        if (token == pager.guide.iptvZapRequestToken
            && uiContext == pager.guide.iptvUiContextToken
            && pager.guide.iptvZapOwnsUiContext
        ) {
            pager.guide.iptvZapPendingInputs.clear()
            onFailure?.invoke()
            Toast.makeText(pager.activity, message ?: "Unable to load more channels", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Follows the same rules as error, but shows no toast.
     */
    override fun notImplemented() {
        if (token == pager.guide.iptvZapRequestToken) {
            pager.guide.iptvZapRequestInFlight = false
        }
        if (token == pager.guide.iptvZapRequestToken
            && uiContext == pager.guide.iptvUiContextToken
            && pager.guide.iptvZapOwnsUiContext
        ) {
            pager.guide.iptvZapPendingInputs.clear()
            onFailure?.invoke()
        }
    }
}
