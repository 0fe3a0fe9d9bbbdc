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
        val iptvController = controller
        // Ignore responses for an outdated browse request or UI context
        if (token != iptvController.iptvBrowseToken ||
            uiContext != iptvController.iptvUiContextToken ||
            iptvController.iptvZapOwnsUiContext
        ) {
            return
        }
        iptvController.iptvBrowseLoading?.visibility = View.GONE
        val map = result as? Map<*, *> ?: return
        val searchFocused = iptvController.iptvGuideSearch?.hasFocus() == true
        val rawChannels = (map["channels"] as? List<*>).orEmpty()
        val channels = parseIptvChannels(rawChannels)
        val currentUrl = iptvController.host.iptvChannels.getOrNull(iptvController.host.currentIptvIndex)?.url
        channels.forEach { it.isCurrent = it.url == currentUrl }
        iptvController.iptvGuideUsesZapWindow = false
        iptvController.iptvBrowseChannels = channels.toMutableList()
        iptvController.iptvChannelAdapter?.updateChannels(channels)
        (map["sourceId"] as? String)?.let { sourceId ->
            iptvController.host.iptvSourceId = sourceId
        }
        (map["sourceName"] as? String)?.let { sourceName ->
            iptvController.iptvSourceName = sourceName
        }
        (map["contentType"] as? String)?.let { contentType ->
            iptvController.iptvContentType = contentType
        }
        iptvController.iptvSelectedCategory = (map["selectedCategory"] as? String)
            ?.takeIf { selectedCategory -> selectedCategory.isNotEmpty() }
            ?: iptvController.iptvSelectedCategory
        val categories = (map["categories"] as? List<*>)
            .orEmpty()
            .filterIsInstance<String>()
            .filter { category -> category.isNotEmpty() }
        if (iptvController.iptvSelectedCategory == null) {
            iptvController.iptvCategories = categories.toMutableList()
        }
        iptvController.refreshIptvBrowserChrome(map["title"] as? String ?: title)
        when {
            searchFocused -> iptvController.iptvGuideSearch?.post {
                if (iptvController.iptvGuideVisible) {
                    iptvController.iptvGuideSearch?.requestFocus()
                }
            }
            channels.isNotEmpty() -> {
                iptvController.iptvGuideList?.scrollToPosition(0)
                iptvController.iptvGuideList?.post {
                    iptvController.iptvGuideList?.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                }
            }
        }
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        val iptvController = controller
        if (token == iptvController.iptvBrowseToken &&
            uiContext == iptvController.iptvUiContextToken &&
            !iptvController.iptvZapOwnsUiContext
        ) {
            iptvController.iptvBrowseLoading?.visibility = View.GONE
            Toast.makeText(
                iptvController.activity,
                errorMessage ?: "Unable to load IPTV catalog",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun notImplemented() {
        val iptvController = controller
        if (token == iptvController.iptvBrowseToken &&
            uiContext == iptvController.iptvUiContextToken &&
            !iptvController.iptvZapOwnsUiContext
        ) {
            iptvController.iptvBrowseLoading?.visibility = View.GONE
        }
    }
}
