package com.drasaza.app.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drasaza.app.AppResourceIds

/**
 * Series rows of the playlist overlay: a header per season (view type 0) and its episodes (view
 * type 1), in episode order. Guide episodes that no playlist item covers are listed too, bound with
 * index -1 and an empty url; clicking one asks [onFetch] for it. Rows keep playlist indices, so a
 * rebind shows the items as they are now.
 */
class PlaylistAdapter(
    private val items: List<PlaybackItem>,
    private val episodes: List<GuideEpisode>,
    private val onFetch: ((Int, Int) -> Unit)?,
    private val itemLayoutRes: Int,
    private val bind: ((View, PlaybackItem, Int, Boolean) -> Unit)?,
    private val onFocus: ((PlaybackItem, Int) -> Unit)?,
    private val onClick: (Int) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), PlaylistOverlayAdapter {

    /** A season header, or an episode: a playlist index, or -1 with the guide entry it stands for. */
    private class Row(val season: Int?, val index: Int, val guide: GuideEpisode?)

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    private var rows: List<Row> = emptyList()
    private var activeIndex = -1

    val availableSeasons: List<Int>
        get() = (items.mapNotNull { it.season } + episodes.map { it.season }).distinct().sorted()

    init {
        filterBySeason(null)
    }

    /** Shows one season, or every season (each under its header) for null. */
    fun filterBySeason(season: Int?) {
        val seasons = if (season != null) listOf(season) else availableSeasons
        val built = ArrayList<Row>()
        for (s in seasons) {
            val episodeRows = items.indices.filter { items[it].season == s }.map { Row(s, it, null) } +
                episodes.filter { g -> g.season == s && items.none { it.season == s && it.episode == g.episode } }
                    .map { Row(s, -1, it) }
            if (episodeRows.isEmpty()) continue
            built.add(Row(s, -1, null))
            built.addAll(episodeRows.sortedWith(compareBy({ episodeOf(it) ?: Int.MAX_VALUE }, { it.index })))
        }
        // Items without a season follow in playlist order when every season is shown.
        if (season == null) built.addAll(items.indices.filter { items[it].season == null }.map { Row(null, it, null) })
        rows = built
        notifyDataSetChanged()
    }

    private fun episodeOf(row: Row): Int? = if (row.index >= 0) items[row.index].episode else row.guide?.episode

    private fun itemOf(row: Row): PlaybackItem = if (row.index >= 0) items[row.index] else {
        val g = row.guide!!
        PlaybackItem(
            id = "guide:${g.season}:${g.episode}", title = g.title ?: "Episode ${g.episode}", url = "", index = -1,
            season = g.season, episode = g.episode, artwork = g.artwork, description = g.description, rating = g.rating,
            watched = g.watched, traktProgressPercent = g.trackerProgressPercent,
        )
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = if (rows[position].index < 0 && rows[position].guide == null) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 0) AppResourceIds.layout.item_android_tv_season_header else itemLayoutRes
        return Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        val view = holder.itemView
        if (row.index < 0 && row.guide == null) {
            val count = rows.count { it.season == row.season && (it.index >= 0 || it.guide != null) }
            view.findViewById<TextView>(AppResourceIds.id.season_header_title)?.text = "Season ${row.season}"
            view.findViewById<TextView>(AppResourceIds.id.season_header_subtitle)?.text =
                if (count == 1) "1 episode" else "$count episodes"
            return
        }
        val item = itemOf(row)
        val active = row.index >= 0 && row.index == activeIndex
        bindPlaylistRow(view, item, active)
        bind?.invoke(view, item, row.index, active)
        view.isFocusable = true
        view.setOnClickListener {
            if (row.index >= 0) onClick(row.index) else onFetch?.invoke(row.guide!!.season, row.guide.episode)
        }
        view.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onFocus?.invoke(itemOf(row), row.index) }
    }

    override fun getActiveItemPosition(): Int = rows.indexOfFirst { it.index >= 0 && it.index == activeIndex }

    override fun setActiveIndex(playlistIndex: Int) {
        activeIndex = playlistIndex
        notifyDataSetChanged()
    }

    override fun updateCurrentProgress() {
        val position = getActiveItemPosition()
        if (position >= 0) notifyItemChanged(position)
    }
}
