/*
 * A RecyclerView adapter over a mutable list that the caller passes in. updateChannels refills
 * that same list in place, and later positions are read from it. Each holder is restyled once at
 * creation when tokens are given; binding only sets text, visibility and listeners. The notify
 * methods find a single entry's row and refresh just that row. Binding a live row asks for its EPG
 * every time, including the rebinds that notifyEpgFor causes.
 */
package com.drasaza.app.tv

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drasaza.app.AppResourceIds

/**
 * The guide's channel rows: number, logo (or the name's first letter), name, group, the now-playing
 * programme, a favorite star and a marker on the playing row. Binding a live row asks for its
 * now/next ([onChannelRequestEpg]). [guideTokens] themes the rows; null keeps the layout's look.
 */
class IptvChannelAdapter(
    private val entries: MutableList<IptvChannelEntry>,
    private val onChannelClick: (IptvChannelEntry) -> Unit,
    private val onChannelLongPress: (IptvChannelEntry) -> Unit,
    private val onChannelRequestEpg: (IptvChannelEntry) -> Unit,
    private val guideTokens: GuideTokens? = null,
    private val guideStyle: GuideStyle = GuideStyle.CLASSIC,
    private val nameTypeface: Typeface? = null,
    private val monoTypeface: Typeface? = null,
    private val headlineTypeface: Typeface? = null,
    private val captionTypeface: Typeface? = null,
    private val tileCorner: Float = 0f,
    private val hairline: Int = 0,
) : RecyclerView.Adapter<IptvChannelAdapter.ViewHolder>() {

    /**
     * The child views are looked up once per holder, not on every bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(AppResourceIds.id.iptv_channel_number)
        val logoTile: View = view.findViewById(AppResourceIds.id.iptv_channel_logo_tile)
        val logo: ImageView = view.findViewById(AppResourceIds.id.iptv_channel_logo)
        val letter: TextView = view.findViewById(AppResourceIds.id.iptv_channel_letter)
        val name: TextView = view.findViewById(AppResourceIds.id.iptv_channel_name)
        val group: TextView = view.findViewById(AppResourceIds.id.iptv_channel_group)
        val epg: TextView = view.findViewById(AppResourceIds.id.iptv_channel_epg)
        val liveBadge: View = view.findViewById(AppResourceIds.id.iptv_channel_live_badge)
        val liveDot: View = view.findViewById(AppResourceIds.id.iptv_channel_live_dot)
        val liveLabel: TextView = view.findViewById(AppResourceIds.id.iptv_channel_live_label)
        val favorite: TextView = view.findViewById(AppResourceIds.id.iptv_channel_favorite)
    }

    override fun getItemCount(): Int = entries.size

    fun updateChannels(channels: List<IptvChannelEntry>) {
        // A copy is taken first, because the caller may pass the adapter's own list; clearing
        // entries would then empty it before addAll.
        val copy = channels.toList()
        entries.clear()
        entries.addAll(copy)
        notifyDataSetChanged()
    }

    /**
     * Callers get a copy, so they can iterate while the adapter's list is refilled.
     */
    fun entriesSnapshot(): List<IptvChannelEntry> = entries.toList()

    /**
     * An out-of-range position returns null instead of throwing.
     */
    fun entryAt(position: Int): IptvChannelEntry? = entries.getOrNull(position)

    /** The playing row, or 0 when it isn't in the list. */
    fun getCurrentChannelPosition(): Int = entries.indexOfFirst { it.isCurrent }.coerceAtLeast(0)

    fun notifyCurrentChanged(old: IptvChannelEntry?, new: IptvChannelEntry) {
        // When nothing was playing, old is null and only the new row refreshes; otherwise both
        // refresh, so the marker moves.
        old?.let { notifyEntry(it) }
        notifyEntry(new)
    }

    fun notifyEpgFor(entry: IptvChannelEntry) = notifyEntry(entry)

    fun notifyFavoriteFor(entry: IptvChannelEntry) = notifyEntry(entry)

    private fun notifyEntry(entry: IptvChannelEntry) {
        // The entry is matched by identity first, then by url and name, which also finds an equal
        // entry held as a separate object. If neither matches, the index is -1 and nothing is
        // notified.
        val position = entries.indexOfFirst { it === entry }.takeIf { it >= 0 }
            ?: entries.indexOfFirst { it.url == entry.url && it.name == entry.name }
        if (position >= 0) notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(AppResourceIds.layout.item_iptv_channel, parent, false)
        val holder = ViewHolder(view)
        // Without tokens, the holder keeps the inflated layout's own look.
        val tokens = guideTokens ?: return holder
        view.background = tokens.rowBackground(tileCorner, hairline)
        holder.logoTile.background = tokens.tileDrawable(tileCorner, 1)
        holder.name.setTextColor(tokens.fg)
        holder.letter.setTextColor(tokens.fg)
        holder.number.setTextColor(tokens.fgDim)
        holder.group.setTextColor(tokens.fgFaint)
        holder.epg.setTextColor(tokens.fgMid)
        holder.liveLabel.setTextColor(tokens.live)
        // mutate() stops the tint from spreading through the drawable state shared by other rows'
        // dots.
        holder.liveDot.background?.mutate()?.setTint(tokens.live)
        holder.favorite.setTextColor(tokens.accent)
        nameTypeface?.let { holder.name.typeface = it }
        captionTypeface?.let { holder.group.typeface = it }
        // CONSOLE puts the mono face on the number and live label. EDITION swaps the name typeface
        // set just above for the headline face.
        when (guideStyle) {
            GuideStyle.CONSOLE -> monoTypeface?.let { holder.number.typeface = it; holder.liveLabel.typeface = it }
            GuideStyle.EDITION -> headlineTypeface?.let { holder.name.typeface = it }
            else -> Unit
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry = entries[position]
        // With no channel number, the list position counts from 1, so index 0 shows "1".
        holder.number.text = (entry.channelNumber ?: (entry.index + 1)).toString()
        holder.name.text = entry.name
        holder.group.text = entry.group
        holder.group.visibility = if (entry.group.isNullOrEmpty()) View.GONE else View.VISIBLE
        val now = entry.epgNowTitle
        holder.epg.text = now?.let { "Now: $it" }
        // The EPG line shows only on live rows with a current title; a VOD row hides it even when
        // it has a title.
        holder.epg.visibility = if (entry.isLive && now != null) View.VISIBLE else View.GONE
        holder.favorite.visibility = if (entry.isFavorite) View.VISIBLE else View.GONE
        holder.liveBadge.visibility = if (entry.isCurrent) View.VISIBLE else View.GONE
        // The badge appears only on the current row, reading LIVE for live channels and PLAYING
        // for anything else.
        holder.liveLabel.text = if (entry.isLive) "LIVE" else "PLAYING"
        holder.itemView.isSelected = entry.isCurrent
        // crop = false fits the logo inside its tile, so it is not cut off.
        bindImageOrLetter(holder.logo, holder.letter, entry.name, entry.logoUrl, crop = false)
        holder.itemView.setOnClickListener { onChannelClick(entry) }
        holder.itemView.setOnLongClickListener {
            onChannelLongPress(entry)
            // Returning true consumes the long press, so the click listener does not fire as well.
            true
        }
        // A new request goes out on every bind of a live row, so onChannelRequestEpg receives
        // repeated requests for the same entry.
        if (entry.isLive) onChannelRequestEpg(entry)
    }
}
