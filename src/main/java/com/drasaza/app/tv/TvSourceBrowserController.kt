package com.drasaza.app.tv

import android.graphics.Color
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drasaza.app.AppResourceIds

/**
 * Visible when the type is "torrent", when the season or episode is missing, or when the URL does not end in
 * ":season:episode". When the URL carries that suffix, both numbers have to match the requested ones.
 */
fun sourceVisibleForEpisode(
    streamType: String,
    url: String?,
    season: Int?,
    episode: Int?,
): Boolean {
    if (streamType == "torrent" || season == null || episode == null) return true
    val marker = Regex(":(\\d+):(\\d+)$").find(url ?: "") ?: return true
    return marker.groupValues[1].toIntOrNull() == season &&
        marker.groupValues[2].toIntOrNull() == episode
}

/**
 * The Sources side panel (`view_tv_source_browser`, added over the player when first shown): the
 * current episode's sources (rows kept by [sourceVisibleForEpisode]) grouped by addon, the groups in
 * the rail and the chosen group's rows beside it, the playing source marked. OK on a row switches to
 * that source and closes the panel; a group whose addon can be asked for sources gets a row that asks
 * it; "Load more sources" asks for the next batch; BACK closes the panel.
 */
class TvSourceBrowserController(
    private val activity: AppCompatActivity,
    private val host: Host,
) {
    interface Host {
        val payload: PlaybackPayload?
        val currentIndex: Int
        val stremioSources: List<StremioSource>
        val currentStremioSourceIndex: Int
        val sourceAddons: List<AndroidTvTorrentPlayerActivity.TvSourceAddon>
        val addonFetchState: MutableMap<String, String>
        val addonPackProbing: MutableSet<String>
        val moreSourcesLoadingMode: String?
        val movieMoreSources: Boolean
        val seriesSourceTabs: Boolean
        val movieSourcesFetched: Boolean
        val seriesEpisodesFetched: Boolean
        val seriesPacksFetched: Boolean
        val sourceFetchController: TvSourceFetchController
        val sourceSwitchController: TvSourceSwitchController
    }

    /** One addon's sources; [key] is the addon key its sources carry, as [AndroidTvTorrentPlayerActivity.TvSourceAddon.sourceKey]. */
    private class Group(val key: String, val label: String, val entries: List<TvSourceBrowserEntry>)

    private var root: View? = null
    private var contextView: TextView? = null
    private var countView: TextView? = null
    private var railScroll: View? = null
    private var rail: LinearLayout? = null
    private var scroll: ScrollView? = null
    private var results: LinearLayout? = null
    private var loadMore: TextView? = null
    private var visible = false
    private var groupKey: String? = null
    private var errorText: String? = null
    private var focusTag: Any? = null

    val isVisible: Boolean get() = visible

    // Rows take BACK themselves: the key closes the panel and its release is eaten, so the activity
    // never sees the press.
    private val backKey = View.OnKeyListener { _, keyCode, event ->
        if (keyCode != KeyEvent.KEYCODE_BACK) return@OnKeyListener false
        if (event.action == KeyEvent.ACTION_DOWN) hide()
        true
    }

    /** Opens the panel on the playing source's group, with focus on its row. */
    fun show() {
        val panel = ensureViews()
        visible = true
        groupKey = null
        errorText = null
        panel.animate().cancel()
        panel.visibility = View.VISIBLE
        panel.alpha = 0f
        panel.animate().alpha(1f).setDuration(200L).start()
        render()
        panel.post(TvSourceBrowserTask(this, 1))
    }

    fun hide() {
        if (!visible) return
        visible = false
        root?.animate()?.cancel()
        root?.animate()?.alpha(0f)?.setDuration(150L)?.withEndAction(TvSourceBrowserTask(this, 2))?.start()
    }

    /** Shows [message] above the rows until the panel reopens or the user asks for sources again. */
    fun showError(message: String) {
        errorText = message
        render()
    }

    /** Rebuilds the panel from the current sources and fetch states, keeping focus on the same row. */
    fun render() {
        if (!visible) return
        val rows = results ?: return
        focusTag = root?.findFocus()?.tag
        val item = host.payload?.items?.getOrNull(host.currentIndex)
        val groups = groups(item)
        val group = groups.firstOrNull { it.key == groupKey }
            ?: groups.firstOrNull { g -> g.entries.any { it.index == host.currentStremioSourceIndex } }
            ?: groups.firstOrNull()
        groupKey = group?.key
        contextView?.text = listOfNotNull(item?.seasonEpisodeLabel()?.takeIf { it.isNotEmpty() }, item?.title).joinToString(" · ")
        val total = groups.sumOf { it.entries.size }
        countView?.text = if (total == 1) "1 source" else "$total sources"
        railScroll?.visibility = if (groups.size > 1) View.VISIBLE else View.GONE
        rail?.removeAllViews()
        for (g in groups) rail?.addView(railRow(g, g === group))
        rows.removeAllViews()
        errorText?.let { rows.addView(message(it, 0xFFFF8A80.toInt())) }
        group?.entries?.forEach { rows.addView(sourceRow(it)) }
        val addonRow = group?.let(::addonRow)
        addonRow?.let(rows::addView)
        if (group?.entries.isNullOrEmpty() && addonRow == null) rows.addView(message("No sources for this episode", 0xB3FFFFFF.toInt()))
        val loading = host.moreSourcesLoadingMode != null
        loadMore?.visibility = if (loading || nextMoreMode(item) != null) View.VISIBLE else View.GONE
        loadMore?.text = if (loading) "Loading more sources…" else "Load more sources"
        if (focusTag != null) rows.post(TvSourceBrowserTask(this, 5))
    }

    private fun ensureViews(): View {
        root?.let { return it }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val panel = LayoutInflater.from(activity).inflate(AppResourceIds.layout.view_tv_source_browser, content, false)
        content.addView(panel)
        contextView = panel.findViewById(AppResourceIds.id.tv_source_browser_context)
        countView = panel.findViewById(AppResourceIds.id.tv_source_browser_count)
        railScroll = panel.findViewById(AppResourceIds.id.tv_source_browser_rail_scroll)
        rail = panel.findViewById(AppResourceIds.id.tv_source_browser_rail)
        scroll = panel.findViewById(AppResourceIds.id.tv_source_browser_scroll)
        results = panel.findViewById(AppResourceIds.id.tv_source_browser_results)
        loadMore = panel.findViewById<TextView>(AppResourceIds.id.tv_source_browser_load_more).apply {
            tag = "more"
            setOnKeyListener(backKey)
            setOnClickListener {
                if (host.moreSourcesLoadingMode != null) return@setOnClickListener
                val mode = nextMoreMode(host.payload?.items?.getOrNull(host.currentIndex)) ?: return@setOnClickListener
                errorText = null
                host.sourceFetchController.requestMoreTorrentSources(mode)
            }
        }
        root = panel
        return panel
    }

    /**
     * Groups in the order their first source comes, keyed by addon key (else addon id, else provider);
     * then the addons that can be asked for sources and have none here yet.
     */
    private fun groups(item: PlaybackItem?): List<Group> {
        val bySource = host.stremioSources
            .filter { sourceVisibleForEpisode(it.streamType, it.directUrl, item?.season, item?.episode) }
            .groupBy { it.addonKey ?: it.addonId ?: it.source ?: "" }
            .map { (key, sources) ->
                val first = sources.first()
                Group(key, first.addonDisplayName ?: first.source ?: key.ifEmpty { "Other" }, sources.map(::entryOf))
            }
        val askable = host.sourceAddons.distinctBy { it.sourceKey }
            .filter { addon -> bySource.none { it.key == addon.sourceKey } }
            .map { Group(it.sourceKey, it.name.ifEmpty { it.sourceKey }, emptyList()) }
        return bySource + askable
    }

    private fun entryOf(source: StremioSource) = TvSourceBrowserEntry(
        index = source.index,
        title = source.displayTitle,
        source = source.source,
        quality = source.quality,
        size = source.formattedSize,
        seeders = source.seeders,
        direct = source.isDirectStream,
        seasonPack = source.isSeasonPack,
        description = source.addonPresentation?.detail ?: source.badgeDescription,
    )

    /**
     * The batch "Load more sources" asks for: a movie's further sources, else a series' episode
     * sources and then its season packs; null when there is none left to ask for.
     */
    private fun nextMoreMode(item: PlaybackItem?): String? = when {
        item?.season == null -> "movie".takeIf { host.movieMoreSources && !host.movieSourcesFetched }
        !host.seriesSourceTabs -> null
        !host.seriesEpisodesFetched -> "episodes"
        !host.seriesPacksFetched -> "packs"
        else -> null
    }

    private fun railRow(group: Group, chosen: Boolean): View {
        val status = when {
            host.addonFetchState[group.key] == "fetching" -> "Searching…"
            group.key in host.addonPackProbing -> "Checking season packs…"
            host.addonFetchState[group.key] == "failed" -> "Couldn't fetch"
            else -> if (group.entries.size == 1) "1 source" else "${group.entries.size} sources"
        }
        return row("group:${group.key}", group.label, status, chosen) {
            groupKey = group.key
            render()
            scroll?.scrollTo(0, 0)
            results?.post(TvSourceBrowserTask(this, 0))
        }
    }

    private fun sourceRow(entry: TvSourceBrowserEntry): View {
        val playing = entry.index == host.currentStremioSourceIndex
        val details = listOfNotNull(
            entry.quality,
            entry.size,
            if (entry.direct) "Direct" else "${entry.seeders} seeds",
            "Season pack".takeIf { entry.seasonPack },
            entry.source,
        ).joinToString(" · ")
        val detail = entry.description?.let { "$details\n$it" } ?: details
        return row("source:${entry.index}", if (playing) "▶ ${entry.title}" else entry.title, detail, playing) {
            // The playing source is kept: OK on its row does nothing.
            if (!playing) onSourcePicked(entry.index)
        }
    }

    /** The row that asks the group's addon for sources for this item, with the state of that request. */
    private fun addonRow(group: Group): View? {
        if (host.sourceAddons.none { it.sourceKey == group.key }) return null
        val state = host.addonFetchState[group.key]
        val tag = "addon:${group.key}"
        return when {
            state == "fetching" -> row(tag, "Searching ${group.label}…", null, enabled = false)
            group.key in host.addonPackProbing -> row(tag, "Checking ${group.label} for season packs…", null, enabled = false)
            state == "fetched" -> null
            state == "failed" -> row(tag, "Couldn't fetch — try again", null) { onAddonAsked(group.key) }
            else -> row(tag, "Search ${group.label} for more sources", null) { onAddonAsked(group.key) }
        }
    }

    private fun onSourcePicked(index: Int) {
        val source = host.stremioSources.firstOrNull { it.index == index } ?: return
        hide()
        host.sourceSwitchController.onStremioSourceSelected(source)
    }

    private fun onAddonAsked(groupId: String) {
        errorText = null
        host.sourceFetchController.requestAddonTorrentSources(groupId)
    }

    private fun row(
        tag: String,
        title: String,
        detail: String?,
        selected: Boolean = false,
        enabled: Boolean = true,
        onOk: (() -> Unit)? = null,
    ): View {
        val density = activity.resources.displayMetrics.density
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            this.tag = tag
            setPadding((12 * density).toInt(), (8 * density).toInt(), (12 * density).toInt(), (8 * density).toInt())
            setBackgroundResource(AppResourceIds.drawable.menu_item_bg)
            isFocusable = true
            isSelected = selected
            addView(TextView(activity).apply {
                text = title
                setTextColor(if (enabled) Color.WHITE else 0x80FFFFFF.toInt())
                textSize = 15f
                if (selected) typeface = Typeface.DEFAULT_BOLD
            })
            if (!detail.isNullOrEmpty()) {
                addView(TextView(activity).apply {
                    text = detail
                    setTextColor(0xB3FFFFFF.toInt())
                    textSize = 12f
                })
            }
            if (enabled && onOk != null) setOnClickListener { onOk() }
            setOnKeyListener(backKey)
        }
    }

    private fun message(text: String, color: Int): View = TextView(activity).apply {
        this.text = text
        setTextColor(color)
        textSize = 14f
        val pad = (12 * activity.resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
    }

    private fun focusFirstSource() {
        val target = listOfNotNull(results, rail).firstNotNullOfOrNull { list ->
            (0 until list.childCount).map(list::getChildAt).firstOrNull { it.isFocusable }
        } ?: loadMore?.takeIf { it.visibility == View.VISIBLE }
        target?.requestFocus()
    }

    private fun focusSelectedSource() {
        results?.findViewWithTag<View>("source:${host.currentStremioSourceIndex}")?.requestFocus() ?: focusFirstSource()
    }

    private fun hideBrowser() {
        if (!visible) root?.visibility = View.GONE
    }

    private fun restoreBrowserFocus() {
        val tag = focusTag ?: return
        focusTag = null
        if (!visible) return
        root?.findViewWithTag<View>(tag)?.requestFocus() ?: focusFirstSource()
    }

    /** Static forms that [TvSourceBrowserTask] posts. */
    companion object {
        @JvmStatic
        fun focusFirstSource(controller: TvSourceBrowserController) = controller.focusFirstSource()

        @JvmStatic
        fun focusSelectedSource(controller: TvSourceBrowserController) = controller.focusSelectedSource()

        @JvmStatic
        fun hideBrowser(controller: TvSourceBrowserController) = controller.hideBrowser()

        @JvmStatic
        fun showBrowser(controller: TvSourceBrowserController) = controller.show()

        @JvmStatic
        fun refreshSourceList(controller: TvSourceBrowserController) = controller.render()

        @JvmStatic
        fun restoreBrowserFocus(controller: TvSourceBrowserController) = controller.restoreBrowserFocus()
    }
}
