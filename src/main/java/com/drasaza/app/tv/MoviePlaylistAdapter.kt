/*
 * Backs the playlist overlay's list for movie collections, showing one group of the MovieGroups at
 * a time. showGroup stores that group's playlist indices, and each row binds the item at its
 * index, first through bindPlaylistRow and then through the optional bind callback. Adapter
 * positions are mapped to playlist indices through that list, so clicks and focus report playlist
 * indices. setActiveIndex marks the playing item, and updateCurrentProgress rebinds only that
 * item's row, which exists only when the item belongs to the shown group.
 */
package com.drasaza.app.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** Collection rows of the playlist overlay: the files of one group (Main, Extras, ...) at a time, in the group's order. */
class MoviePlaylistAdapter(
    private val items: List<PlaybackItem>,
    private val groups: MovieGroups,
    private val itemLayoutRes: Int,
    private val bind: ((View, PlaybackItem, Int, Boolean) -> Unit)?,
    private val onFocus: ((PlaybackItem, Int) -> Unit)?,
    private val onClick: (Int) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), PlaylistOverlayAdapter {

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * -1 means no group is shown yet, so the first call with any valid group fills the list.
     */
    private var shownGroup = -1
    private var indices: List<Int> = emptyList()
    private var activeIndex = -1

    /** Shows group [groupIndex]; true when another group was shown before (or [initial] asks for a first fill). */
    fun showGroup(groupIndex: Int, initial: Boolean): Boolean {
        val group = groups.getGroup(groupIndex) ?: return false
        // Picking the same tab again does nothing unless initial forces a refill: showGroup(2,
        // false) twice returns true, then false.
        if (groupIndex == shownGroup && !initial) return false
        shownGroup = groupIndex
        // Indices outside items are dropped here so binding can index items without checks, e.g.
        // [0, 5] with 3 items keeps [0].
        indices = group.fileIndices.filter { it in items.indices }
        notifyDataSetChanged()
        return true
    }

    override fun getItemCount(): Int = indices.size

    /**
     * Every row uses the same layout, so there is only one view type.
     */
    override fun getItemViewType(position: Int): Int = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        Holder(LayoutInflater.from(parent.context).inflate(itemLayoutRes, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val index = indices[position]
        val item = items[index]
        val view = holder.itemView
        // The comparison uses the playlist index, not the adapter position.
        val active = index == activeIndex
        bindPlaylistRow(view, item, active)
        bind?.invoke(view, item, index, active)
        view.isFocusable = true
        view.setOnClickListener { onClick(index) }
        view.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onFocus?.invoke(items[index], index) }
    }

    /**
     * -1 when the playing item is not in the shown group.
     */
    override fun getActiveItemPosition(): Int = indices.indexOf(activeIndex)

    override fun setActiveIndex(playlistIndex: Int) {
        activeIndex = playlistIndex
        // Both the old and the new active rows change, so the whole list is rebound.
        notifyDataSetChanged()
    }

    override fun updateCurrentProgress() {
        val position = getActiveItemPosition()
        if (position >= 0) notifyItemChanged(position)
    }
}
