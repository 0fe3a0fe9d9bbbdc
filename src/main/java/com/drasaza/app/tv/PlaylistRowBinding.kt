/*
 * Both playlist adapters call this to fill the stock views of a row. Each view is looked up and
 * skipped when the layout lacks it, so a layout can carry any subset of them.
 */
package com.drasaza.app.tv

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.drasaza.app.AppResourceIds

/**
 * Fills the stock views of a playlist row, where the row's layout has them: title, S/E badge,
 * description, poster, progress, and the playing and watched marks (95 % or more is watched).
 */
internal fun bindPlaylistRow(view: View, item: PlaybackItem, active: Boolean) {
    // The percent is computed once and feeds both the progress bar and the watched mark, so the
    // two always agree.
    val progress = item.displayProgressPercent()
    view.findViewById<TextView>(AppResourceIds.id.android_tv_playlist_item_title)?.text = item.title
    view.findViewById<TextView>(AppResourceIds.id.android_tv_playlist_item_badge)?.apply {
        text = item.seasonEpisodeLabel()
        visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }
    view.findViewById<TextView>(AppResourceIds.id.android_tv_playlist_item_description)?.apply {
        text = item.description.orEmpty()
        visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }
    view.findViewById<ImageView>(AppResourceIds.id.android_tv_playlist_item_poster)?.let { poster ->
        val art = item.artwork?.takeIf { it.isNotBlank() && it != "null" }
        // Missing or blank artwork, or the literal "null", cancels any Glide load on the view, so
        // a recycled row does not keep the previous item's poster.
        if (art == null) {
            Glide.with(view.context).clear(poster)
            poster.setImageDrawable(null)
        } else {
            Glide.with(view.context).load(art).centerCrop().into(poster)
        }
    }
    view.findViewById<ProgressBar>(AppResourceIds.id.android_tv_playlist_item_poster_progress)?.apply {
        this.progress = progress
        // The bar shows only partial progress: 0 means nothing has started, and from 95 up the
        // watched mark shows instead; 94 shows the bar, and 95 shows the mark.
        visibility = if (progress in 1..94) View.VISIBLE else View.GONE
    }
    view.findViewById<View>(AppResourceIds.id.android_tv_playlist_item_playing)?.visibility = if (active) View.VISIBLE else View.GONE
    view.findViewById<View>(AppResourceIds.id.android_tv_playlist_item_watched)?.visibility = if (progress >= 95) View.VISIBLE else View.GONE
    // The selected state follows active, so the layout's selectors can style the playing row.
    view.isSelected = active
}
