/*
 * Holds the state of the IPTV channel guide overlay: whether it is visible, the content type, the
 * selected category, the browse list, and the zap paging and cache fields that the pager and
 * navigator built here share through internal access. Showing the guide fades the overlay in,
 * hides the EPG pane, refreshes the header controls and focuses the playing channel's row. Browse
 * requests go out over MainActivity's TV player channel. Each request, and each start or end of a
 * search, bumps the counter tokens and clears queued zap inputs. An all-category search saves the
 * current category, list and zap flags, then either commits by dropping the saved copy or restores
 * it.
 */
package com.drasaza.app.tv

import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.recyclerview.widget.RecyclerView
import com.drasaza.app.MainActivity
import com.drasaza.app.R
import java.util.ArrayDeque

/**
 * The pager and navigator receive this instance while it is still being constructed, and both work
 * on the fields declared below.
 */
class TvIptvGuideController(
    internal val activity: AppCompatActivity,
    internal val host: Host
) {
    internal val pager = TvIptvZapPager(activity, host, this)
    internal val navigator = TvIptvChannelNavigator(activity, host, this)

    internal var iptvGuideVisible = false
    internal var iptvContentType = "live"
    internal var iptvSelectedCategory: String? = null
    internal var iptvCategories = mutableListOf<String>()
    internal var iptvBrowseChannels: MutableList<IptvChannelEntry> = ArrayList()
    /**
     * When true, with paging active and a positive category total, the count label shows the
     * category total instead of the loaded list size.
     */
    internal var iptvGuideUsesZapWindow = false
    internal var iptvSourceName = "IPTV"
    internal var iptvPreferredAudioLang: String? = null
    internal var iptvSeriesAudioKey: String? = null
    /**
     * Incremented by every browse request and by every start or end of a search; the value taken
     * at request time is handed to the reply closure.
     */
    internal var iptvBrowseToken = 0
    internal var iptvUiContextToken = 0

    internal var iptvZapCategory: String? = null
    internal var iptvZapCategoryTotal = 0
    internal var iptvLists: List<IptvListEntry> = ArrayList()
    internal val iptvZapPageSize = 200
    internal var iptvZapOwnsUiContext = false

    // ── Zap paging state ──
    internal var iptvZapPagingActive = false
    internal var iptvZapSourceId: String? = null
    internal var iptvZapSourceName = "IPTV"
    internal var iptvZapContentType = "live"
    internal var iptvZapCategories: List<String> = ArrayList()
    /**
     * These zap request fields are reset by every browse request and by every start or end of a
     * search, so queued zap inputs never carry over into a new context.
     */
    internal var iptvZapRequestInFlight = false
    internal var iptvZapRequestToken = 0
    internal val iptvZapPendingInputs: ArrayDeque<Int> = ArrayDeque()
    internal var iptvZapDrainingInputs = false

    // ── All-category search state ──
    internal var iptvAllCategorySearchActive = false
    /**
     * A snapshot taken when an all-category search begins; it is restored when the search is
     * undone and dropped when it is committed.
     */
    private var iptvSearchSavedCategory: String? = null
    internal var iptvSearchSavedChannels: MutableList<IptvChannelEntry> = ArrayList()
    private var iptvSearchSavedCategories: List<String> = ArrayList()
    private var iptvSearchSavedUsesZapWindow = false
    private var iptvSearchSavedZapOwnsUiContext = false

    internal val iptvZapMaxHiddenWindow = 600
    internal var iptvZapCachedChannels: List<IptvChannelEntry> = ArrayList()
    internal var iptvZapCachedCategories: List<String> = emptyList()
    internal var iptvZapCachedOffset = 0
    internal var iptvZapCachedTotal = 0
    internal var iptvZapCachedDirection = 0
    internal var iptvZapCachedCategory: String? = null
    internal var iptvZapCachedOriginCategory: String? = null

    internal var iptvGuideOverlay: View? = null
    internal var iptvGuideList: RecyclerView? = null
    internal var iptvGuideSearch: EditText? = null
    internal var iptvSourceButton: AppCompatButton? = null
    internal var iptvCategoryButton: AppCompatButton? = null
    internal var iptvGuideTitle: TextView? = null
    internal var iptvGuideCountText: TextView? = null
    internal var iptvBrowseLoading: View? = null
    internal var iptvChannelAdapter: IptvChannelAdapter? = null

    interface Host {
        val player: ExoPlayer?
        val titleView: TextView
        val iptvPrevButton: AppCompatButton?
        val iptvNextButton: AppCompatButton?

        val trackSelector: DefaultTrackSelector?
        var iptvChannels: List<IptvChannelEntry>
        var currentIptvIndex: Int
        var iptvSourceId: String?
        val iptvBrowseHandler: Handler
        val iptvSources: List<IptvSourceEntry>
        val controlsMenuVisible: Boolean

        val isIptvMode: Boolean
        val sourceSwitchController: TvSourceSwitchController
        val iptvStartOverController: TvIptvStartOverController
        var iptvStartOverActive: Boolean
        var iptvStartOverLoading: Boolean
        var iptvStartOverTimelineVisible: Boolean
        val iptvZapBannerController: TvIptvZapBannerController
        val iptvChannelStartController: TvIptvChannelStartController

        fun updateIptvControlPresentation(entry: IptvChannelEntry?)
        fun updateIptvGuideCurrentName()
        fun hideIptvEpgPane()
        fun resetSubtitleState()
    }

    fun showIptvGuide() {
        // getOrNull turns an out-of-range index into a silent no-op, and the guide opens only over
        // a live channel.
        val channel = host.iptvChannels.getOrNull(host.currentIptvIndex) ?: return
        if (!channel.isLive) return
        host.iptvZapBannerController.hideIptvZapBanner()
        iptvGuideVisible = true
        // Cancelling stops a pending hide fade; a cancelled ViewPropertyAnimator skips its end
        // action, so that action cannot set GONE after this show.
        iptvGuideOverlay?.let { it.animate()?.cancel() }
        iptvGuideOverlay?.visibility = View.VISIBLE
        iptvGuideOverlay?.alpha = 0f
        iptvGuideOverlay?.animate()?.alpha(1f)?.setDuration(200)?.start()
        host.hideIptvEpgPane()
        refreshIptvBrowserChrome()
        host.updateIptvGuideCurrentName()
        // Scroll to the playing channel, then focus its row after a short delay.
        iptvGuideList?.post {
            val currentPos = iptvChannelAdapter?.getCurrentChannelPosition() ?: 0
            iptvGuideList?.scrollToPosition(currentPos)
            iptvGuideList?.postDelayed({
                iptvGuideList?.findViewHolderForAdapterPosition(currentPos)?.itemView?.requestFocus()
            }, 150)
        }
    }

    fun hideIptvGuide() {
        // Closing the guide during a search restores the category that was open before the search,
        // not the search results.
        restoreIptvCategoryAfterSearch()
        iptvGuideVisible = false
        // Trim the hidden zap window on the browse handler.
        host.iptvBrowseHandler.post {
            pager.trimHiddenIptvZapWindow()
        }
        host.hideIptvEpgPane()
        iptvGuideOverlay?.let { it.animate()?.cancel() }
        // The GONE end action runs only if the fade completes; a show that starts mid-fade cancels
        // it and leaves the overlay visible.
        iptvGuideOverlay?.animate()?.alpha(0f)?.setDuration(150)?.withEndAction {
            iptvGuideOverlay?.visibility = View.GONE
        }?.start()
    }

    fun toggleIptvGuide() {
        if (iptvGuideVisible) hideIptvGuide() else showIptvGuide()
    }

    fun refreshIptvBrowserChrome(titleOverride: String? = null) {
        iptvSourceButton?.text = iptvSourceName
        // A null category means no category filter is applied.
        iptvCategoryButton?.text = iptvSelectedCategory ?: "All categories"
        iptvGuideTitle?.text = titleOverride ?: when (iptvContentType) {
            "series" -> "Series"
            "episodes" -> "Episodes"
            "vod" -> "Movies"
            else -> "Live television"
        }
        iptvGuideCountText?.text = iptvGuideItemCountLabel()
        // Only the live mode button is listed, so it is selected only while the content type is
        // "live".
        val modeButtons = listOf("live" to activity.findViewById<AppCompatButton>(R.id.iptv_mode_live))
        modeButtons.forEach { (mode, button) ->
            button?.isSelected = iptvContentType == mode
        }
        updateIptvCatalogControlVisibility()
    }

    fun iptvGuideItemCountLabel(): String {
        // Example: zap window on, paging active, a total of 1450 and 200 loaded entries gives
        // "1450 items"; if the total is 0, it gives "200 items".
        val count = if (iptvGuideUsesZapWindow && iptvZapPagingActive && iptvZapCategoryTotal > 0) {
            iptvZapCategoryTotal
        } else {
            iptvBrowseChannels.size
        }
        return "$count items"
    }

    fun updateIptvCatalogControlVisibility() {
        // Non-live types hide the browse, search and filter controls; favourites, sources and the
        // source button also need at least one source.
        val live = iptvContentType == "live"
        val catalogVisibility = if (live) View.VISIBLE else View.GONE
        activity.findViewById<View>(R.id.iptv_nav_browse)?.visibility = catalogVisibility
        activity.findViewById<View>(R.id.iptv_nav_search)?.visibility = catalogVisibility
        activity.findViewById<View>(R.id.iptv_filter_bar)?.visibility = catalogVisibility

        val favoritesVisibility = if (live && host.iptvSources.isNotEmpty()) View.VISIBLE else View.GONE
        activity.findViewById<View>(R.id.iptv_nav_favorites)?.visibility = favoritesVisibility
        activity.findViewById<View>(R.id.iptv_nav_sources)?.visibility = favoritesVisibility
        iptvSourceButton?.visibility = favoritesVisibility
    }

    fun selectIptvContentType(contentType: String) {
        // Reselecting the current type only undoes an active search and sends no new request.
        if (iptvContentType == contentType) {
            restoreIptvCategoryAfterSearch()
            return
        }
        // Switching types commits any search, so the new browse starts from all categories with an
        // empty query.
        commitIptvAllCategorySearch()
        iptvContentType = contentType
        iptvSelectedCategory = null
        iptvGuideSearch?.setText("")
        refreshIptvBrowserChrome()
        requestIptvBrowse("browse", "")
    }

    fun selectIptvSource(source: IptvSourceEntry) {
        commitIptvAllCategorySearch()
        host.iptvSourceId = source.id
        iptvSourceName = source.name
        iptvSelectedCategory = null
        iptvCategories.clear()
        // Cases are checked in order. For example, an Xtream source while "episodes" is shown
        // becomes "series", and a non-Xtream source while "series" is shown becomes "live".
        iptvContentType = when {
            source.isContinue -> "vod"
            source.isFavorites || source.isList -> "live"
            iptvContentType == "episodes" -> if (source.isXtream) "series" else "live"
            !source.isXtream && iptvContentType == "series" -> "live"
            else -> iptvContentType
        }
        iptvGuideSearch?.setText("")
        refreshIptvBrowserChrome()
        // The query default reads the search field, which was just cleared, so this browse sends
        // an empty query.
        requestIptvBrowse("browse")
    }

    fun requestIptvBrowse(
        action: String,
        query: String = iptvGuideSearch?.text?.toString()?.trim().orEmpty(),
        channelUrl: String? = null,
        title: String? = null,
        sourceId: String? = null
    ) {
        // Without a channel it returns before any token or flag is touched.
        val channel = MainActivity.androidTvPlayerChannel ?: return
        // Bumping these counters means values captured by earlier browse and zap requests no
        // longer match the current ones; the closure receives the new browse and UI tokens plus
        // the title.
        iptvUiContextToken += 1
        val uiToken = iptvUiContextToken
        iptvZapOwnsUiContext = false
        iptvZapRequestToken += 1
        iptvZapRequestInFlight = false
        iptvZapPendingInputs.clear()
        val token = ++iptvBrowseToken
        iptvBrowseLoading?.visibility = View.VISIBLE
        channel.invokeMethod(
            "requestIptvBrowse",
            mapOf(
                "action" to action,
                "sourceId" to (sourceId ?: host.iptvSourceId),
                "contentType" to iptvContentType,
                "category" to iptvSelectedCategory,
                "query" to query,
                "channelUrl" to channelUrl,
                "title" to title
            ),
            TvIptvGuideControllerRequestIptvBrowseClosure(token, this, uiToken, title)
        )
    }

    fun beginIptvAllCategorySearch() {
        // Searching works only in live mode and starts once; a second call while active does
        // nothing.
        if (iptvContentType != "live" || iptvAllCategorySearchActive) return
        iptvAllCategorySearchActive = true
        iptvSearchSavedCategory = iptvSelectedCategory
        // The list on screen is preferred over the browse list, and it is copied so later adapter
        // updates cannot change the saved entries.
        iptvSearchSavedChannels = (iptvChannelAdapter?.entriesSnapshot()
            ?: iptvBrowseChannels).toMutableList()
        iptvSearchSavedCategories = iptvCategories.toMutableList()
        iptvSearchSavedUsesZapWindow = iptvGuideUsesZapWindow
        iptvSearchSavedZapOwnsUiContext = iptvZapOwnsUiContext

        // These counters move forward so replies to requests sent before the search no longer
        // match, and the spinner is hidden because no request is sent here.
        iptvUiContextToken += 1
        iptvBrowseToken += 1
        iptvZapRequestToken += 1
        iptvZapRequestInFlight = false
        iptvZapPendingInputs.clear()
        iptvZapOwnsUiContext = false
        iptvSelectedCategory = null
        iptvBrowseLoading?.visibility = View.GONE
        refreshIptvBrowserChrome()
    }

    fun clearIptvAllCategorySearchState() {
        iptvAllCategorySearchActive = false
        iptvSearchSavedCategory = null
        iptvSearchSavedChannels = ArrayList()
        iptvSearchSavedCategories = ArrayList()
        iptvSearchSavedUsesZapWindow = false
        iptvSearchSavedZapOwnsUiContext = false
    }

    /**
     * Committing keeps whatever the search shows and only drops the saved snapshot.
     */
    fun commitIptvAllCategorySearch() {
        if (!iptvAllCategorySearchActive) return
        clearIptvAllCategorySearchState()
    }

    fun restoreIptvCategoryAfterSearch(): Boolean {
        if (!iptvAllCategorySearchActive) return false
        // The saved values are copied into locals first, because the clear below resets the fields
        // they come from.
        val savedCategory = iptvSearchSavedCategory
        val savedChannels = iptvSearchSavedChannels.toMutableList()
        val savedCategories = iptvSearchSavedCategories.toMutableList()
        val savedUsesZapWindow = iptvSearchSavedUsesZapWindow
        val savedZapOwnsUiContext = iptvSearchSavedZapOwnsUiContext
        clearIptvAllCategorySearchState()

        // Invalidates in-flight replies in the same way as beginning a search.
        iptvUiContextToken += 1
        iptvBrowseToken += 1
        iptvZapRequestToken += 1
        iptvZapRequestInFlight = false
        iptvZapPendingInputs.clear()
        iptvBrowseLoading?.visibility = View.GONE

        iptvSelectedCategory = savedCategory
        iptvCategories = savedCategories
        iptvBrowseChannels = savedChannels
        iptvGuideUsesZapWindow = savedUsesZapWindow
        iptvZapOwnsUiContext = savedZapOwnsUiContext
        iptvGuideSearch?.setText("")
        iptvChannelAdapter?.updateChannels(savedChannels)
        refreshIptvBrowserChrome()
        host.updateIptvGuideCurrentName()
        // If zap paging owned the UI before the search but has stopped since, paging restarts from
        // the channel now playing.
        if (savedZapOwnsUiContext && !iptvZapPagingActive) {
            host.iptvChannels.getOrNull(host.currentIptvIndex)?.let {
                pager.bootstrapInitialIptvZapPaging(it)
            }
        }
        // True tells callers that a search was undone; false means none was active.
        return true
    }

    fun focusCurrentIptvGuideRow() {
        // Scroll to the playing channel, then focus its row on the next frame.
        iptvGuideList?.post {
            val currentPos = iptvChannelAdapter?.getCurrentChannelPosition() ?: 0
            iptvGuideList?.scrollToPosition(currentPos)
            iptvGuideList?.post {
                iptvGuideList?.findViewHolderForAdapterPosition(currentPos)?.itemView?.requestFocus()
            }
        }
    }
}
