/*
 * Applies the reply to one IPTV browse request sent over a Flutter method channel, but only while
 * its request token and UI context token still match the controller's current values and zap mode
 * does not own the UI context. A successful map reply replaces the browse channel list, marks the
 * host's playing channel, updates source and category state, refreshes the header and then moves
 * focus. Error and not-implemented replies only hide the loading indicator, and errors also show a
 * toast.
 */
package com.drasaza.app.tv

import android.view.View
import android.widget.Toast
import io.flutter.plugin.common.MethodChannel

class TvIptvGuideControllerRequestIptvBrowseClosure(
    private val token: Int,
    private val controller: TvIptvGuideController,
    private val uiContext: Int,
    private val title: String?
) : MethodChannel.Result {

    override fun success(result: Any?) {
        // Ignore responses for an outdated browse request or UI context
        if (token != controller.iptvBrowseToken ||
            uiContext != controller.iptvUiContextToken ||
            controller.iptvZapOwnsUiContext
        ) {
            return
        }
        controller.iptvBrowseLoading?.visibility = View.GONE
        // The loading indicator is already hidden, so a non-map reply leaves the previous list on
        // screen.
        val map = result as? Map<*, *> ?: return
        // Read before the adapter update, so the focus step below depends on where focus was when
        // the reply arrived.
        val searchFocused = controller.iptvGuideSearch?.hasFocus() == true
        val rawChannels = (map["channels"] as? List<*>).orEmpty()
        val channels = parseIptvChannels(rawChannels)
        // An out-of-range current index gives null here, so no channel with a non-null url gets
        // marked as current.
        val currentUrl = controller.host.iptvChannels.getOrNull(controller.host.currentIptvIndex)?.url
        channels.forEach { it.isCurrent = it.url == currentUrl }
        controller.iptvGuideUsesZapWindow = false
        controller.iptvBrowseChannels = channels.toMutableList()
        controller.iptvChannelAdapter?.updateChannels(channels)
        (map["sourceId"] as? String)?.let { sourceId ->
            controller.host.iptvSourceId = sourceId
        }
        (map["sourceName"] as? String)?.let { sourceName ->
            controller.iptvSourceName = sourceName
        }
        (map["contentType"] as? String)?.let { contentType ->
            controller.iptvContentType = contentType
        }
        // A missing or empty category in the reply keeps the previous selection.
        controller.iptvSelectedCategory = (map["selectedCategory"] as? String)
            ?.takeIf { selectedCategory -> selectedCategory.isNotEmpty() }
            ?: controller.iptvSelectedCategory
        val categories = (map["categories"] as? List<*>)
            .orEmpty()
            .filterIsInstance<String>()
            .filter { category -> category.isNotEmpty() }
        // The category list is replaced only when no category is selected, so browsing inside a
        // category keeps the existing list.
        if (controller.iptvSelectedCategory == null) {
            controller.iptvCategories = categories.toMutableList()
        }
        // A title in the reply overrides the one captured when the request was made.
        controller.refreshIptvBrowserChrome(map["title"] as? String ?: title)
        // Search focus wins. Otherwise the first row gets focus inside a post, after the scroll,
        // so that its view holder can be found.
        when {
            searchFocused -> controller.iptvGuideSearch?.post {
                if (controller.iptvGuideVisible) {
                    controller.iptvGuideSearch?.requestFocus()
                }
            }
            channels.isNotEmpty() -> {
                controller.iptvGuideList?.scrollToPosition(0)
                controller.iptvGuideList?.post {
                    controller.iptvGuideList?.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                }
            }
        }
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        if (token == controller.iptvBrowseToken &&
            uiContext == controller.iptvUiContextToken &&
            !controller.iptvZapOwnsUiContext
        ) {
            controller.iptvBrowseLoading?.visibility = View.GONE
            Toast.makeText(
                controller.activity,
                errorMessage ?: "Unable to load IPTV catalog",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun notImplemented() {
        if (token == controller.iptvBrowseToken &&
            uiContext == controller.iptvUiContextToken &&
            !controller.iptvZapOwnsUiContext
        ) {
            controller.iptvBrowseLoading?.visibility = View.GONE
        }
    }
}
