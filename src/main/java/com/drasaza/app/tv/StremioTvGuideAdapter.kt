/*
 * Binds guide channel rows for a RecyclerView. It keeps its own list, replaced wholesale by
 * updateChannels and queried by position or id. Each bind sets every view from the channel's
 * fields, so recycled rows carry nothing over. Click and focus listeners are set again on each
 * bind to act on that row's channel.
 */
package com.drasaza.app.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drasaza.app.AppResourceIds
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * The Stremio TV guide's channel rows: number, poster (or the name's first letter), name, type,
 * what plays now with its progress and end time, what comes next, and marks for the playing,
 * switching and loading channels. OK on a row calls [onClick] with its channel.
 */
class StremioTvGuideAdapter(
    channels: List<StremioTvGuideChannel>,
    private val onClick: (StremioTvGuideChannel) -> Unit,
) : RecyclerView.Adapter<StremioTvGuideAdapter.ViewHolder>() {

    /**
     * A private copy, so changes to the caller's list do not reach the adapter unless they go
     * through updateChannels.
     */
    private val channels = channels.toMutableList()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val accentBar: View = view.findViewById(AppResourceIds.id.stremio_tv_guide_accent_bar)
        val number: TextView = view.findViewById(AppResourceIds.id.stremio_tv_guide_channel_number)
        val poster: ImageView = view.findViewById(AppResourceIds.id.stremio_tv_guide_poster)
        val posterLetter: TextView = view.findViewById(AppResourceIds.id.stremio_tv_guide_poster_letter)
        val name: TextView = view.findViewById(AppResourceIds.id.stremio_tv_guide_channel_name)
        val typeBadge: TextView = view.findViewById(AppResourceIds.id.stremio_tv_guide_type_badge)
        val playingBadge: TextView = view.findViewById(AppResourceIds.id.stremio_tv_guide_playing_badge)
        val nowBadge: View = view.findViewById(AppResourceIds.id.stremio_tv_guide_now_badge)
        val nowTitle: TextView = view.findViewById(AppResourceIds.id.stremio_tv_guide_now_title)
        val endTime: TextView = view.findViewById(AppResourceIds.id.stremio_tv_guide_end_time)
        val progressContainer: LinearLayout = view.findViewById(AppResourceIds.id.stremio_tv_guide_progress_container)
        val progressFill: View = view.findViewById(AppResourceIds.id.stremio_tv_guide_progress_fill)
        val nextTitle: TextView = view.findViewById(AppResourceIds.id.stremio_tv_guide_next_title)
        val loading: View = view.findViewById(AppResourceIds.id.stremio_tv_guide_loading)
    }

    override fun getItemCount(): Int = channels.size

    /** Shows [newChannels] (a copy is kept). */
    fun updateChannels(newChannels: List<StremioTvGuideChannel>) {
        // Copying first keeps the update working when the caller passes this adapter's own list or
        // a view of it, which clear would otherwise empty.
        val copy = newChannels.toList()
        channels.clear()
        channels.addAll(copy)
        notifyDataSetChanged()
    }

    /**
     * Returns null for a position outside the list rather than throwing.
     */
    fun getChannelAt(position: Int): StremioTvGuideChannel? = channels.getOrNull(position)

    /** The current channel's row, or 0 when it isn't in the list. */
    fun getCurrentChannelPosition(): Int = channels.indexOfFirst { it.isCurrent }.coerceAtLeast(0)

    /** The row of the channel with [channelId], or -1. */
    fun getPositionById(channelId: String): Int = channels.indexOfFirst { it.id == channelId }

    /**
     * Not attached here, because the RecyclerView adds the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(parent.context).inflate(AppResourceIds.layout.item_stremio_tv_guide_channel, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = channels[position]
        holder.number.text = channel.number.toString()
        holder.name.text = if (channel.isFavorite) "★ ${channel.name}" else channel.name
        holder.typeBadge.text = channel.type.uppercase(Locale.ROOT)
        // Set on every bind, though the badge shows only on the current channel: "TUNING…" while
        // switching, else "PLAYING".
        holder.playingBadge.text = if (channel.isSwitchingChannel) "TUNING…" else "PLAYING"
        holder.playingBadge.visibility = if (channel.isCurrent) View.VISIBLE else View.GONE
        holder.itemView.isSelected = channel.isCurrent
        // INVISIBLE rather than GONE, so the bar keeps its space and rows stay aligned whether or
        // not it shows.
        holder.accentBar.visibility = if (channel.isCurrent || holder.itemView.hasFocus()) View.VISIBLE else View.INVISIBLE

        val now = buildNowPlayingText(channel)
        // Without a now-playing title, the line reads "Loading…" only while guide data loads, and
        // is blank otherwise.
        holder.nowTitle.text = now.ifEmpty { if (channel.isLoadingGuideData) "Loading…" else "" }
        holder.nowBadge.visibility = if (now.isNotEmpty()) View.VISIBLE else View.GONE
        holder.loading.visibility = if (channel.isLoadingGuideData) View.VISIBLE else View.GONE
        val endMs = channel.nowPlayingSlotEndMs
        // A non-positive end time means it is unknown, so the line is empty; otherwise the time
        // uses the device locale's short format.
        holder.endTime.text = if (endMs > 0L) "Ends ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(endMs))}" else ""
        // The end time shows only next to a now-playing title.
        holder.endTime.visibility = if (endMs > 0L && now.isNotEmpty()) View.VISIBLE else View.GONE
        // Clamped so stray values stay in the bar, e.g. 1.3 becomes full and -0.2 becomes zero,
        // which also hides the bar.
        val progress = channel.nowPlayingProgress.coerceIn(0f, 1f)
        holder.progressContainer.visibility = if (now.isNotEmpty() && progress > 0f) View.VISIBLE else View.GONE
        // The fill's share is set through its layout weight; the cast needs the fill's parent to
        // be a LinearLayout.
        holder.progressFill.layoutParams = (holder.progressFill.layoutParams as LinearLayout.LayoutParams).apply { weight = progress }
        // A null next-up title leaves the text null, and a blank one is hidden.
        holder.nextTitle.text = channel.nextUpTitle?.let { "Next: $it" }
        holder.nextTitle.visibility = if (channel.nextUpTitle.isNullOrBlank()) View.GONE else View.VISIBLE
        bindImageOrLetter(holder.poster, holder.posterLetter, channel.name, channel.nowPlayingPoster, crop = true)

        // Rebound on each bind so a recycled row reports the channel it shows now.
        holder.itemView.setOnClickListener { onClick(channel) }
        // The current channel keeps its bar when focus leaves, matching the rule applied at bind
        // time.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            holder.accentBar.visibility = if (hasFocus || channel.isCurrent) View.VISIBLE else View.INVISIBLE
        }
    }
}
