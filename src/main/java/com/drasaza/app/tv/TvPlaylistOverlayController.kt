/*
 * Builds and drives a horizontal playlist overlay for TV playback, choosing from the host's
 * payload between a season-filtered series list and a grouped collection list.
 * rebuildPlaylistContent clears all shared state (adapters, tabs, groups, mode). It then has
 * setupSeriesPlaylist or setupCollectionPlaylist install an adapter on the host's RecyclerView,
 * record playlistMode and fill the host's tab container. showPlaylist re-aligns the tabs with the
 * playing item and then focuses that item's row. getNextPlayableIndex and getPrevPlayableIndex
 * read the same mode and groups to step between episodes, within a collection group, or
 * sequentially.
 */
package com.drasaza.app.tv

import android.graphics.Typeface
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drasaza.app.R
import java.util.Locale
import kotlin.math.max

/**
 * Holds the overlay state that the navigator and guide skin also read, since both are constructed
 * with a reference to this controller.
 */
class TvPlaylistOverlayController(
    private val activity: AppCompatActivity,
    internal val host: Host
) {
    internal val navigator = TvPlaylistFocusNavigator(activity, host, this)
    internal val guideSkin = TvPlaylistGuideSkin(activity, host, this)

    /**
     * Whichever adapter is active, series or movie; showPlaylist needs it non-null and reads the
     * active row from it.
     */
    internal var playlistAdapter: PlaylistOverlayAdapter? = null
    internal var playlistVisible = false
    /**
     * Kept in the same order as the adapter's availableSeasons, so a tab's position doubles as the
     * season index.
     */
    internal val seasonTabs: MutableList<android.widget.TextView> = ArrayList()
    /**
     * Set only in collection mode; next/previous navigation steps within these groups.
     */
    internal var movieGroups: MovieGroups? = null
    /**
     * NONE means no overlay content was built, and showPlaylist then does nothing.
     */
    internal var playlistMode = PlaylistMode.NONE

    internal var moviePlaylistAdapter: MoviePlaylistAdapter? = null
    internal var seriesPlaylistAdapter: PlaylistAdapter? = null
    /**
     * Each entry keeps its group index so selectMovieTab can mark the matching tab as selected.
     */
    internal val movieTabs: MutableList<MovieTab> = ArrayList()

    interface Host {
        val payload: PlaybackPayload?
        val currentIndex: Int
        val playlistOverlay: View
        val playlistView: androidx.recyclerview.widget.RecyclerView
        val seasonTabsContainer: android.widget.LinearLayout
        val hasPlaylistResolver: Boolean
        val ottShowName: String?
        val controlsSkin: TvControlsSkin
        val sourceFetchController: TvSourceFetchController
        fun dp(value: Int): Int
        fun playItem(index: Int)
    }

    /**
     * Configures the list once as a horizontal row, then builds the content from the current
     * payload.
     */
    fun setupPlaylist() {
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        layoutManager.isItemPrefetchEnabled = true
        layoutManager.initialPrefetchItemCount = 4
        host.playlistView.layoutManager = layoutManager
        guideSkin.applyGuideLayoutManager()
        // With no item animator, season or group filtering redraws rows without change animations.
        host.playlistView.setItemAnimator(null)
        host.playlistView.setItemViewCacheSize(10)
        // Children get focus first; the list itself takes focus only when no child accepts it.
        host.playlistView.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS)
        host.playlistView.addOnScrollListener(object : RecyclerView.OnScrollListener() {})
        host.playlistView.addOnChildAttachStateChangeListener(TvPlaylistOverlayControllerSetupPlaylistClosure(this))
        // Starts hidden; only showPlaylist makes the overlay visible.
        host.playlistOverlay.visibility = View.GONE
        rebuildPlaylistContent()
    }

    /**
     * Example: one item, a resolver, contentType "Series" and non-empty guideEpisodes gives a
     * series list built from the guide; one item without a resolver leaves mode NONE and no
     * adapter.
     */
    fun rebuildPlaylistContent() {
        val payload = host.payload ?: return
        val items = payload.items
        // Everything is reset first so adapters, groups or tabs from earlier content cannot leak
        // into navigation or tab selection.
        movieTabs.clear()
        seasonTabs.clear()
        host.seasonTabsContainer.removeAllViews()
        seriesPlaylistAdapter = null
        moviePlaylistAdapter = null
        playlistAdapter = null
        movieGroups = null
        playlistMode = PlaylistMode.NONE
        if (items.size <= 1 && !host.hasPlaylistResolver) {
            host.playlistView.adapter = null
            host.seasonTabsContainer.visibility = View.GONE
            return
        }
        // contentType is compared lowercased, so "Series" and "SERIES" both match.
        if (items.size <= 1 && host.hasPlaylistResolver && payload.contentType.lowercase(Locale.US) == "series" && payload.guideEpisodes.isNotEmpty()) {
            setupSeriesPlaylist(items)
            navigator.setupPlaylistNavigation()
            return
        }
        // A resolver without guide episodes for a series still gives no list when there is only
        // one item.
        if (items.size <= 1) {
            host.playlistView.adapter = null
            host.seasonTabsContainer.visibility = View.GONE
            return
        }
        if (payload.contentType.lowercase(Locale.US) == "series") {
            setupSeriesPlaylist(items)
        } else {
            setupCollectionPlaylist(items)
        }
        navigator.setupPlaylistNavigation()
    }

    /**
     * Builds one tab per season, in the adapter's order, then opens the tab for the season now
     * playing.
     */
    fun setupSeasonTabs(adapter: PlaylistAdapter) {
        host.seasonTabsContainer.removeAllViews()
        seasonTabs.clear()
        val seasons = adapter.availableSeasons
        if (seasons.isEmpty()) {
            host.seasonTabsContainer.visibility = View.GONE
            return
        }
        host.seasonTabsContainer.visibility = View.VISIBLE
        seasons.forEach { season ->
            val tab = createSeasonTab("S$season", season, adapter)
            host.seasonTabsContainer.addView(tab)
            seasonTabs.add(tab)
        }
        val currentSeason = host.payload?.items?.getOrNull(host.currentIndex)?.season
        // Example: seasons [1, 2, 3] with the current item in season 2 gives index 1; a null
        // season, or one not listed such as 5, falls back to 0.
        val startIndex = currentSeason?.let { seasons.indexOf(it).takeIf { idx -> idx >= 0 } } ?: 0
        if (seasonTabs.isNotEmpty()) selectSeasonTab(startIndex, adapter)
    }

    fun createSeasonTab(label: String, season: Int?, adapter: PlaylistAdapter): android.widget.TextView {
        val tab = android.widget.TextView(activity)
        tab.text = label
        tab.textSize = 13f
        tab.setTextColor(0xFFFFFFFF.toInt())
        // Padding and margin are raw pixels, not converted through host.dp.
        tab.setPadding(28, 14, 28, 14)
        tab.setBackgroundResource(R.drawable.season_tab_selector)
        tab.isFocusable = true
        tab.isFocusableInTouchMode = true
        tab.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        tab.letterSpacing = 0.04f
        tab.elevation = 4f
        val lp = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.marginEnd = 10
        tab.layoutParams = lp
        tab.setOnClickListener {
            // The position is looked up at click time, so it follows the tab's current place in
            // seasonTabs and is -1 once a rebuild has cleared that list.
            val index = seasonTabs.indexOf(tab)
            if (index != -1) selectSeasonTab(index, adapter)
        }
        // The guide style is applied last so it can override the default look set above.
        guideSkin.applyGuideTabStyle(tab)
        return tab
    }

    /**
     * An index past the end of availableSeasons passes null to filterBySeason through getOrNull.
     */
    fun selectSeasonTab(index: Int, adapter: PlaylistAdapter, scroll: Boolean = true) {
        seasonTabs.forEachIndexed { i, tab -> tab.isSelected = i == index }
        adapter.filterBySeason(adapter.availableSeasons.getOrNull(index))
        if (scroll) host.playlistView.scrollToPosition(0)
    }

    /**
     * Series mode with a non-empty map returns the map lookup, which is null for a missing key,
     * with no sequential fallback. Collection example: group [4, 1, 7], current 1 gives 7, current
     * 7 gives null. Otherwise, with 5 items, 3 gives 4 and 4 gives null.
     */
    fun getNextPlayableIndex(currentIndex: Int): Int? {
        val payload = host.payload ?: return null
        if (playlistMode == PlaylistMode.SERIES && payload.nextEpisodeMap.isNotEmpty()) return payload.nextEpisodeMap[currentIndex]
        if (playlistMode == PlaylistMode.COLLECTION) {
            val groups = movieGroups ?: return null
            val group = groups.findGroupContaining(currentIndex) ?: return null
            val pos = group.fileIndices?.indexOf(currentIndex) ?: -1
            if (pos == -1) return null
            return if (pos + 1 < group.fileIndices.size) group.fileIndices[pos + 1] else null
        }
        val nextIndex = currentIndex + 1
        return if (nextIndex < payload.items.size) nextIndex else null
    }

    /**
     * Mirrors the next-index rules; in group [4, 1, 7], current 4 is at position 0 and gives null,
     * current 7 gives 1; sequentially, 0 gives null.
     */
    fun getPrevPlayableIndex(currentIndex: Int): Int? {
        val payload = host.payload ?: return null
        if (playlistMode == PlaylistMode.SERIES && payload.prevEpisodeMap.isNotEmpty()) return payload.prevEpisodeMap[currentIndex]
        if (playlistMode == PlaylistMode.COLLECTION) {
            val groups = movieGroups ?: return null
            val group = groups.findGroupContaining(currentIndex) ?: return null
            val pos = group.fileIndices?.indexOf(currentIndex) ?: -1
            if (pos <= 0) return null
            return group.fileIndices[pos - 1]
        }
        val prevIndex = currentIndex - 1
        return if (prevIndex >= 0) prevIndex else null
    }

    fun showPlaylist() {
        // No overlay is shown when rebuildPlaylistContent produced no list.
        if (playlistMode == PlaylistMode.NONE || playlistAdapter == null) return
        playlistVisible = true
        host.playlistOverlay.visibility = View.VISIBLE
        guideSkin.seedGuideSkinChrome()
        // The tabs are aligned first so the filtered list contains the playing item before its row
        // is scrolled to and focused.
        when (playlistMode) {
            PlaylistMode.SERIES -> alignSeriesTabsForCurrentEpisode()
            PlaylistMode.COLLECTION -> alignMovieTabsForCurrentItem()
            PlaylistMode.NONE -> {}
        }
        val activeItemPosition = playlistAdapter?.getActiveItemPosition() ?: -1
        if (activeItemPosition != -1) {
            // Posting defers the scroll until the overlay that was just made visible has been laid
            // out.
            host.playlistView.post {
                host.playlistView.scrollToPosition(activeItemPosition)
                // Give the list time to lay out the item before focusing it
                host.playlistView.postDelayed({
                    val holder = host.playlistView.findViewHolderForAdapterPosition(activeItemPosition)
                    // Falls back to focusing the list when the row has no bound view holder yet.
                    if (holder != null) holder.itemView.requestFocus() else host.playlistView.requestFocus()
                }, 100L)
            }
        } else {
            host.playlistView.post { host.playlistView.requestFocus() }
        }
    }

    fun hidePlaylist() {
        playlistVisible = false
        host.playlistOverlay.visibility = View.GONE
        // Also hides the guide skin's gdPop view when it exists.
        guideSkin.gdPop?.visibility = View.GONE
    }

    fun setupSeriesPlaylist(items: List<PlaybackItem>) {
        // Guide episodes are used only when a resolver is present; without them the episode-fetch
        // callback is passed as null.
        val episodes = if (host.hasPlaylistResolver) host.payload?.guideEpisodes ?: emptyList() else emptyList()
        val adapter = PlaylistAdapter(
            items,
            episodes,
            if (episodes.isEmpty()) null else ({ season: Int, episode: Int ->
                hidePlaylist()
                // The overlay is hidden before the fetch for that season and episode is requested.
                host.sourceFetchController.requestEpisodeFetch(season, episode)
            }),
            guideSkin.getGuideItemLayoutRes(),
            if (guideSkin.guideSkinInstalled) TvPlaylistOverlayControllerSetupSeriesPlaylistAdapterClosure(guideSkin) else null,
            if (guideSkin.guideSkinInstalled) ({ item: PlaybackItem, _: Int -> guideSkin.updateGuideDetail(item) }) else null,
            { index: Int ->
                hidePlaylist()
                // The overlay is hidden before playback of the chosen index starts.
                host.playItem(index)
            }
        )
        host.playlistView.adapter = adapter
        playlistAdapter = adapter
        seriesPlaylistAdapter = adapter
        moviePlaylistAdapter = null
        playlistMode = PlaylistMode.SERIES
        // Tabs are built after the adapter is installed because selecting a tab filters that
        // adapter.
        setupSeasonTabs(adapter)
    }

    fun setupCollectionPlaylist(items: List<PlaybackItem>) {
        val groups = computeMovieGroups(items)
        val adapter = MoviePlaylistAdapter(
            items,
            groups,
            guideSkin.getGuideItemLayoutRes(),
            if (guideSkin.guideSkinInstalled) TvPlaylistOverlayControllerSetupCollectionPlaylistAdapterClosure(guideSkin) else null,
            if (guideSkin.guideSkinInstalled) ({ item: PlaybackItem, _: Int -> guideSkin.updateGuideDetail(item) }) else null,
            { index: Int ->
                hidePlaylist()
                host.playItem(index)
            }
        )
        host.playlistView.adapter = adapter
        playlistAdapter = adapter
        moviePlaylistAdapter = adapter
        seriesPlaylistAdapter = null
        // Stored so that navigation can step within groups; the series setup never sets it.
        movieGroups = groups
        playlistMode = PlaylistMode.COLLECTION
        setupCollectionTabs(adapter, groups)
    }

    /**
     * No groups gives no tabs; a single group also hides the tabs and opens that group directly as
     * the initial one.
     */
    fun setupCollectionTabs(adapter: MoviePlaylistAdapter, groups: MovieGroups) {
        seasonTabs.clear()
        movieTabs.clear()
        host.seasonTabsContainer.removeAllViews()
        if (groups.groups.isEmpty()) {
            host.seasonTabsContainer.visibility = View.GONE
            return
        }
        if (groups.groups.size <= 1) {
            host.seasonTabsContainer.visibility = View.GONE
            adapter.showGroup(0, true)
            return
        }
        host.seasonTabsContainer.visibility = View.VISIBLE
        groups.groups.forEachIndexed { index, group ->
            val tab = createMovieTab("${group.name.uppercase(Locale.ROOT)} (${group.fileIndices.size})", index, group.name, adapter)
            host.seasonTabsContainer.addView(tab)
            movieTabs.add(MovieTab(tab, index, group.name))
        }
        // Opens the first group as the initial selection without forcing a scroll.
        selectMovieTab(0, adapter, false, true)
    }

    fun createMovieTab(label: String, index: Int, groupName: String, adapter: MoviePlaylistAdapter): android.widget.TextView {
        val tab = android.widget.TextView(activity)
        tab.text = label
        tab.textSize = 13f
        tab.setTextColor(0xFFFFFFFF.toInt())
        tab.setPadding(28, 14, 28, 14)
        tab.setBackgroundResource(R.drawable.season_tab_selector)
        tab.isFocusable = true
        tab.isFocusableInTouchMode = true
        tab.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        tab.letterSpacing = 0.04f
        tab.elevation = 4f
        val lp = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.marginEnd = 10
        tab.layoutParams = lp
        tab.setOnClickListener { selectMovieTab(index, adapter) }
        guideSkin.applyGuideTabStyle(tab)
        return tab
    }

    /**
     * showGroup reports whether the visible group changed; the list jumps to its start when asked
     * to or on a change, and only if it has rows.
     */
    fun selectMovieTab(index: Int, adapter: MoviePlaylistAdapter, scrollToStart: Boolean = true, initial: Boolean = false) {
        movieTabs.forEach { it.view.isSelected = it.groupIndex == index }
        val changed = adapter.showGroup(index, initial)
        if ((scrollToStart || changed) && adapter.itemCount > 0) host.playlistView.scrollToPosition(0)
    }

    fun alignMovieTabsForCurrentItem() {
        moviePlaylistAdapter?.let { adapter ->
            val groups = movieGroups
            if (groups != null) {
                // A negative group index means the playing item is in no group, so the tabs are
                // left as they are.
                val groupIndex = groups.getGroupIndex(host.currentIndex)
                if (groupIndex >= 0) selectMovieTab(groupIndex, adapter, false, false)
            }
        }
    }

    fun alignSeriesTabsForCurrentEpisode() {
        seriesPlaylistAdapter?.let { adapter ->
            val payload = host.payload
            if (payload != null) {
                val current = payload.items?.getOrNull(host.currentIndex)
                val season = current?.season
                // A null or zero season leaves the current tab unchanged.
                if (season != null && season > 0 && seasonTabs.isNotEmpty()) {
                    val index = adapter.availableSeasons.indexOf(season)
                    // scroll is false, so aligning the tab does not reset the list position.
                    if (index >= 0 && index < seasonTabs.size) selectSeasonTab(index, adapter, false)
                }
            }
        }
    }

    /**
     * Groups sent in the payload take precedence over grouping by size; a group without a name
     * becomes "Group", and a group without fileIndices is dropped.
     */
    fun computeMovieGroups(items: List<PlaybackItem>): MovieGroups {
        if (items.isEmpty()) return MovieGroups(emptyList())
        val payload = host.payload
        val collectionGroups = payload?.collectionGroups
        if (!collectionGroups.isNullOrEmpty()) {
            val parsedGroups = collectionGroups.map { groupJson ->
                val name = groupJson.optString("name", "Group")
                val fileIndices = ArrayList<Int>()
                val indices = groupJson.optJSONArray("fileIndices")
                if (indices != null) {
                    for (i in 0 until indices.length()) fileIndices.add(indices.getInt(i))
                }
                CollectionGroup(name, fileIndices)
            }.filter { it.fileIndices.isNotEmpty() }
            return MovieGroups(parsedGroups)
        }

        var maxSize = -1L
        items.forEach { item -> maxSize = max(maxSize, item.sizeBytes ?: -1L) }
        // Files smaller than 40% of the largest one are treated as extras
        val extraThreshold = if (maxSize > 0L) (maxSize * 0.4).toLong() else -1L
        val mainIndices = ArrayList<Int>()
        val extraIndices = ArrayList<Int>()
        items.forEachIndexed { index, item ->
            val size = item.sizeBytes ?: -1L
            if (extraThreshold > 0L && size > 0L && size < extraThreshold) extraIndices.add(index) else mainIndices.add(index)
        }
        if (mainIndices.isEmpty()) {
            mainIndices.addAll(extraIndices)
            extraIndices.clear()
        }

        // Matches a whole four-digit year from 1900 to 2099; only the first match in a title
        // counts.
        val yearPattern = Regex("\\b(19|20)\\d{2}\\b")
        // Main files: by year in the title, then largest first
        // Known years sort oldest first, and titles without a year come after them. Within a year,
        // or without one, files sort by size, largest first, and unknown sizes (-1) go last.
        mainIndices.sortWith(compareBy<Int>({ yearOf(yearPattern, items, it) ?: Int.MAX_VALUE }, { -sizeOf(items, it) }))
        // Extras: smallest first
        extraIndices.sortWith { a, b ->
            val sizeA = sizeOf(items, a)
            val sizeB = sizeOf(items, b)
            if (sizeA < sizeB) -1 else if (sizeA == sizeB) 0 else 1
        }

        val groups = ArrayList<CollectionGroup>()
        // Only non-empty groups are added, in a fixed order: Main first, then Extras.
        if (mainIndices.isNotEmpty()) groups.add(CollectionGroup("Main", mainIndices))
        if (extraIndices.isNotEmpty()) groups.add(CollectionGroup("Extras", extraIndices))
        return MovieGroups(groups)
    }

    private fun yearOf(pattern: Regex, items: List<PlaybackItem>, index: Int): Int? {
        val match = pattern.find(items[index].title)
        return if (match != null) match.value.toIntOrNull() else null
    }

    /**
     * A missing size counts as -1 so that it sorts as smaller than any known size.
     */
    private fun sizeOf(items: List<PlaybackItem>, index: Int): Long = items[index].sizeBytes ?: -1L
}
