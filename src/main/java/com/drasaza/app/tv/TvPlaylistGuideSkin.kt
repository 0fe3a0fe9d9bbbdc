/*
 * Gives the TV playlist overlay an alternate guide look for every controls skin except CLASSIC.
 * installGuideOverlaySkin inflates the skin's overlay layout and sets guideSkinInstalled; most
 * other methods do nothing until that flag is set. bindGuideSkinViews then caches the overlay's
 * views in nullable fields. seedGuideSkinChrome fills the header and the first detail panel,
 * guideSkinBind styles each row as it is bound, and updateGuideDetail refreshes the detail area
 * for an item. The layout-manager and key-listener methods turn the playlist into a list or a
 * 5-column grid and move focus through playlist.navigator.
 */
package com.drasaza.app.tv

import android.graphics.Paint
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.drasaza.app.R
import java.util.Locale

/**
 * Reads the skin, payload, current index, playlist view and dp conversion from host, and the
 * playlist mode, visibility and navigator from playlist.
 */
internal class TvPlaylistGuideSkin(
    private val activity: AppCompatActivity,
    private val host: TvPlaylistOverlayController.Host,
    private val playlist: TvPlaylistOverlayController
) {

    // Guide-mode skin chrome: the overlay view is inflated into android_tv_playlist_overlay by
    // installGuideOverlaySkin(); guideSkinInstalled guards repeat calls, and every skin mapping
    // below is a null-guarded branch. CLASSIC (no guide overlay) is left untouched.
    internal var guideSkinInstalled = false
    /**
     * These fields are filled only by bindGuideSkinViews. They stay null before that, or when the
     * inflated skin layout has no view with that id, so every write goes through ?.
     */
    private var gdShowTitle: TextView? = null
    private var gdCaption: TextView? = null
    private var gdDetailNum: TextView? = null
    private var gdDetailTitle: TextView? = null
    private var gdDetailMeta: TextView? = null
    private var gdDetailDesc: TextView? = null
    private var gdDetailArt: ImageView? = null
    private var gdMonArt: ImageView? = null
    private var gdMonLabel: TextView? = null
    /**
     * Internal so other classes can reach it. updateGuideDetail makes it VISIBLE under TICKET.
     */
    internal var gdPop: View? = null
    private var gdPopArt: ImageView? = null
    private var gdPopTitle: TextView? = null
    private var gdPopDesc: TextView? = null
    // Column count of the PULSE guide grid.
    private val guideGridSpan = 5

    /**
     * CLASSIC maps to null, which makes installGuideOverlaySkin return early and keeps the classic
     * overlay.
     */
    fun getGuideOverlayLayoutRes(): Int? = when (host.controlsSkin) {
        TvControlsSkin.OTT -> R.layout.view_tv_guide_ott
        TvControlsSkin.FROST -> R.layout.view_tv_guide_frost
        TvControlsSkin.MARQUEE -> R.layout.view_tv_guide_marquee
        TvControlsSkin.BROADCAST -> R.layout.view_tv_guide_broadcast
        TvControlsSkin.PULSE -> R.layout.view_tv_guide_pulse
        TvControlsSkin.TICKET -> R.layout.view_tv_guide_ticket
        TvControlsSkin.CLASSIC -> null
    }

    /**
     * Until the guide skin is installed, every skin gets the classic horizontal row, so rows
     * created before installation use the classic layout.
     */
    fun getGuideItemLayoutRes(): Int {
        if (!guideSkinInstalled) return R.layout.item_android_tv_playlist_entry_horizontal
        return when (host.controlsSkin) {
            TvControlsSkin.OTT -> R.layout.item_tv_guide_ott
            TvControlsSkin.FROST -> R.layout.item_tv_guide_frost
            TvControlsSkin.MARQUEE -> R.layout.item_tv_guide_marquee
            TvControlsSkin.BROADCAST -> R.layout.item_tv_guide_broadcast
            TvControlsSkin.PULSE -> R.layout.item_tv_guide_pulse
            TvControlsSkin.TICKET -> R.layout.item_tv_guide_ticket
            TvControlsSkin.CLASSIC -> R.layout.item_android_tv_playlist_entry_horizontal
        }
    }

    /**
     * Returns before setting the flag if the skin is CLASSIC or the container is missing, so a
     * later call can still install. bindGuideSkinViews only works after this has succeeded.
     */
    fun installGuideOverlaySkin() {
        if (guideSkinInstalled) return
        val layoutRes = getGuideOverlayLayoutRes() ?: return
        val container = activity.findViewById<ViewGroup>(R.id.android_tv_playlist_overlay) ?: return
        // Clears the existing overlay children so only the guide layout remains; passing
        // attachToRoot true adds the inflated view straight into the container.
        container.removeAllViews()
        activity.layoutInflater.inflate(layoutRes, container, true)
        guideSkinInstalled = true
    }

    /**
     * Looks up views from the whole activity, so a view whose id is missing from the chosen skin's
     * layout stays null.
     */
    fun bindGuideSkinViews() {
        if (!guideSkinInstalled) return
        gdShowTitle = activity.findViewById(R.id.gd_show_title)
        gdCaption = activity.findViewById(R.id.gd_caption)
        gdDetailNum = activity.findViewById(R.id.gd_detail_num)
        gdDetailTitle = activity.findViewById(R.id.gd_detail_title)
        gdDetailMeta = activity.findViewById(R.id.gd_detail_meta)
        gdDetailDesc = activity.findViewById(R.id.gd_detail_desc)
        gdDetailArt = activity.findViewById(R.id.gd_detail_art)
        gdMonArt = activity.findViewById(R.id.gd_mon_art)
        gdMonLabel = activity.findViewById(R.id.gd_mon_label)
        gdPop = activity.findViewById(R.id.gd_pop)
        gdPopArt = activity.findViewById(R.id.gd_pop_art)
        gdPopTitle = activity.findViewById(R.id.gd_pop_title)
        gdPopDesc = activity.findViewById(R.id.gd_pop_desc)
    }

    fun seedGuideSkinChrome() {
        if (!guideSkinInstalled) return
        val items = host.payload?.items
        val current = items?.getOrNull(host.currentIndex)
        // A null or blank ottShowName falls back to the current item's title, and then to an empty
        // string; for example "  " gives the current title.
        val showName = host.ottShowName?.takeIf { !it.isBlank() } ?: current?.title.orEmpty()
        gdShowTitle?.text = when (host.controlsSkin) {
            // Locale.US keeps the uppercase result independent of the device locale.
            TvControlsSkin.BROADCAST, TvControlsSkin.TICKET -> showName.uppercase(Locale.US)
            else -> showName
        }
        val list = items ?: emptyList()
        // With zero or one item the caption is not written and keeps whatever text the layout has.
        if (list.size > 1) {
            // Uses the same 95% watched threshold as guideSkinBind; for example, 10 items with 3
            // at 95% or more give "10 episodes · 3 watched".
            val cleared = list.count { it.displayProgressPercent() >= 95 }
            when (host.controlsSkin) {
                TvControlsSkin.FROST, TvControlsSkin.PULSE ->
                    gdCaption?.text = "${list.size} episodes · $cleared watched"
                TvControlsSkin.BROADCAST ->
                    gdCaption?.text = "${list.size} LISTED · OK ROLLS THE FOCUSED ITEM"
                else -> Unit
            }
        }
        // Skipped when currentIndex is outside the list.
        current?.let(::updateGuideDetail)
    }

    /**
     * Does not check guideSkinInstalled, so it acts on whatever views the row layout has. A
     * negative index means the row has no list number, and the label falls back to "·", "———" or
     * "?".
     */
    fun guideSkinBind(view: View, item: PlaybackItem, index: Int, onAir: Boolean) {
        val pct = item.displayProgressPercent()
        val cleared = pct >= 95
        when (host.controlsSkin) {
            TvControlsSkin.MARQUEE, TvControlsSkin.TICKET -> {
                if (host.controlsSkin == TvControlsSkin.MARQUEE) {
                    view.findViewById<TextView>(R.id.gd_item_num)?.text =
                        (item.episode?.toString() ?: if (index >= 0) (index + 1).toString() else "·")
                }
                view.findViewById<TextView>(R.id.android_tv_playlist_item_title)?.apply {
                    // The strike-through is cleared explicitly in the else branch because recycled
                    // row views keep the paint flags from their previous item.
                    paintFlags = if (cleared && !onAir) {
                        paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    } else {
                        paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                    }
                }
            }
            TvControlsSkin.BROADCAST -> {
                val season = item.season
                val episode = item.episode
                view.findViewById<TextView>(R.id.gd_item_num)?.text = when {
                    // Season 2, episode 5 gives "205". Episode 7 alone gives "007". Without
                    // either, index 11 gives "012".
                    season != null && episode != null -> String.format("%d%02d", season, episode)
                    episode != null -> String.format("%03d", episode)
                    index >= 0 -> String.format("%03d", index + 1)
                    else -> "———"
                }
                view.findViewById<TextView>(R.id.gd_item_status)?.apply {
                    // The checks run in order. FETCH needs a negative index, not on air and an
                    // empty url. On air beats cleared. Progress from 6 to 94 shows for example
                    // "50% IN", and 3% shows READY.
                    val (stateText, color) = when {
                        index < 0 && !onAir && item.url.isEmpty() ->
                            "FETCH" to 0xFFF5C518.toInt()
                        onAir -> "● ON AIR" to 0xFFEF4444.toInt()
                        cleared -> "CLEARED" to 0x66FFFFFF
                        else -> {
                            if (pct in 6..94) "$pct% IN" to 0x8CFFFFFF.toInt()
                            else "READY" to 0x8CFFFFFF.toInt()
                        }
                    }
                    text = stateText
                    // The first matching state wins: focused rows use the first color and all
                    // other rows the status color. The empty state set matches anything, so it
                    // must come last.
                    val colors = intArrayOf(0xDE000000.toInt(), color)
                    setTextColor(
                        android.content.res.ColorStateList(
                            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
                            colors
                        )
                    )
                }
            }
            TvControlsSkin.PULSE -> {
                // Cleared items show a full ring even at 96%.
                view.findViewById<ProgressBar>(R.id.gd_ring)?.progress =
                    if (cleared) 100 else pct
                view.findViewById<TextView>(R.id.gd_ring_num)?.text =
                    item.episode?.toString() ?: if (index >= 0) (index + 1).toString() else "?"
            }
            else -> Unit
        }
    }

    /**
     * OTT and TICKET keep whatever layout manager the playlist already has.
     */
    fun applyGuideLayoutManager() {
        if (!guideSkinInstalled) return
        when (host.controlsSkin) {
            TvControlsSkin.FROST, TvControlsSkin.MARQUEE, TvControlsSkin.BROADCAST ->
                host.playlistView.layoutManager = LinearLayoutManager(activity)
            TvControlsSkin.PULSE -> {
                val manager = GridLayoutManager(activity, guideGridSpan)
                // In series mode, view type 0 rows take the full grid width.
                manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // The lookup is called at layout time, so it uses the playlist mode
                        // current then. Outside SERIES, every cell takes one column.
                        if (playlist.playlistMode != PlaylistMode.SERIES) return 1
                        // With no adapter attached, every cell takes one column.
                        val adapter = host.playlistView.adapter ?: return 1
                        return if (adapter.getItemViewType(position) == 0) guideGridSpan else 1
                    }
                }
                host.playlistView.layoutManager = manager
            }
            else -> Unit
        }
    }

    /**
     * Only the list skins and PULSE get a listener. The listener returns false when the playlist
     * is hidden or for key-up events, so default handling goes on.
     */
    fun applyGuideKeyOverride() {
        if (!guideSkinInstalled) return
        val isListSkin = host.controlsSkin == TvControlsSkin.MARQUEE ||
            host.controlsSkin == TvControlsSkin.FROST ||
            host.controlsSkin == TvControlsSkin.BROADCAST
        val isGridSkin = host.controlsSkin == TvControlsSkin.PULSE
        if (!isListSkin && !isGridSkin) return
        host.playlistView.setOnKeyListener { _, keyCode, event ->
            if (!playlist.playlistVisible || event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // The navigator's target position is preferred; the focused child's adapter position
            // is used only when that target is negative.
            val pos = playlist.navigator.navigationTargetPosition.takeIf { it >= 0 }
                ?: host.playlistView.focusedChild?.let { host.playlistView.getChildViewHolder(it) }?.absoluteAdapterPosition
                ?: RecyclerView.NO_POSITION
            if (isListSkin) when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> { playlist.navigator.movePlaylistFocus(1); true }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // At or above the first focusable row the key is left unhandled.
                    val topRow = playlist.navigator.findNextFocusablePosition(0, 1)
                    // If row 0 is not focusable and topRow is 1, Up from position 1 is left
                    // unhandled, while Up from 3 moves focus to the previous row. An unknown
                    // position always moves.
                    if (pos == RecyclerView.NO_POSITION || pos > topRow) {
                        playlist.navigator.movePlaylistFocus(-1)
                        true
                    } else {
                        false
                    }
                }
                // Left/right are consumed so focus stays in the list.
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> true
                else -> false
            } else when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Left from the first grid column is left unhandled.
                    val spanIndex = (host.playlistView.layoutManager as? GridLayoutManager)
                        ?.spanSizeLookup
                        ?.takeIf { pos != RecyclerView.NO_POSITION }
                        ?.getSpanIndex(pos, guideGridSpan)
                    // spanIndex is null without a grid manager or a position, and null is not 0,
                    // so the key moves focus. With one-column cells, position 7 has index 2 and
                    // moves, while 5 has index 0. Full-width series rows shift these indexes.
                    if (spanIndex != 0) {
                        playlist.navigator.movePlaylistFocus(-1)
                        true
                    } else {
                        false
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { playlist.navigator.movePlaylistFocus(1); true }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // From the first row (position below 5, or NO_POSITION) Up is consumed without
                    // moving, so focus cannot leave the grid upward.
                    if (pos >= guideGridSpan) playlist.navigator.movePlaylistFocus(-guideGridSpan)
                    true
                }
                // Down always asks the navigator for a move of one full row of 5.
                KeyEvent.KEYCODE_DPAD_DOWN -> { playlist.navigator.movePlaylistFocus(guideGridSpan); true }
                else -> false
            }
        }
    }

    /**
     * Text colors come from color state lists, so focus and selection changes recolor the tab
     * through the resource rather than code here.
     */
    fun applyGuideTabStyle(tab: TextView) {
        if (!guideSkinInstalled) return
        when (host.controlsSkin) {
            TvControlsSkin.OTT -> {
                tab.background = null
                tab.setTextColor(ContextCompat.getColorStateList(activity, R.color.gd_tab_text_light))
                tab.textSize = 13f
            }
            TvControlsSkin.FROST -> {
                tab.setBackgroundResource(R.drawable.gd_tab_frost)
                tab.setTextColor(ContextCompat.getColorStateList(activity, R.color.gd_tab_text_bcast))
                tab.textSize = 11f
                // Padding values are converted from dp through host.dp.
                tab.setPadding(host.dp(11), host.dp(4), host.dp(11), host.dp(4))
            }
            TvControlsSkin.MARQUEE -> {
                tab.background = null
                tab.setTextColor(ContextCompat.getColorStateList(activity, R.color.gd_tab_text_marquee))
                tab.typeface = Typeface.create("serif", Typeface.BOLD)
                tab.textSize = 11.5f
                tab.letterSpacing = 0.14f
            }
            TvControlsSkin.BROADCAST -> {
                tab.setBackgroundResource(R.drawable.gd_tab_bcast)
                tab.setTextColor(ContextCompat.getColorStateList(activity, R.color.gd_tab_text_bcast))
                tab.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                tab.textSize = 10.5f
                tab.setPadding(host.dp(8), host.dp(3), host.dp(8), host.dp(3))
            }
            TvControlsSkin.PULSE -> {
                tab.setBackgroundResource(R.drawable.gd_tab_pulse)
                tab.setTextColor(ContextCompat.getColorStateList(activity, R.color.gd_tab_text_pulse))
                tab.textSize = 11.5f
                tab.setPadding(host.dp(10), host.dp(5), host.dp(10), host.dp(5))
                // PULSE tabs are stacked full-width rows.
                (tab.layoutParams as? LinearLayout.LayoutParams)?.apply {
                    marginEnd = 0
                    bottomMargin = host.dp(6)
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                }
                tab.gravity = android.view.Gravity.CENTER
            }
            TvControlsSkin.TICKET -> {
                tab.setBackgroundResource(R.drawable.gd_tab_ticket)
                tab.setTextColor(ContextCompat.getColorStateList(activity, R.color.gd_tab_text_ticket))
                tab.typeface = Typeface.MONOSPACE
                tab.textSize = 9f
                tab.setPadding(host.dp(6), host.dp(1), host.dp(6), host.dp(1))
            }
            TvControlsSkin.CLASSIC -> Unit
        }
    }

    fun updateGuideDetail(item: PlaybackItem) {
        if (!guideSkinInstalled) return
        // The description is trimmed, and a blank value or the literal "null" in any case counts
        // as missing.
        val desc = item.description?.trim()?.takeIf { !it.equals("null", true) && !it.isBlank() }
        // Rounds down to whole minutes: 150_000 ms gives 2, and 59_000 ms gives 0, which is
        // dropped.
        val minutes = ((item.durationMs ?: 0L) / 60_000).toInt().takeIf { it > 0 }
        val sxe = if (item.season != null && item.episode != null) {
            // Season 1, episode 3 gives "S01E03"; without both numbers sxe is null.
            String.format("S%02dE%02d", item.season, item.episode)
        } else {
            null
        }
        when (host.controlsSkin) {
            TvControlsSkin.OTT -> {
                gdCaption?.text = desc.orEmpty()
            }
            TvControlsSkin.MARQUEE -> {
                gdDetailNum?.text = item.episode?.let { String.format("%02d", it) } ?: ""
                gdDetailTitle?.text = item.title
                val meta = ArrayList<String>()
                if (item.season != null && item.episode != null) {
                    meta.add("SEASON ${item.season} · EPISODE ${item.episode}")
                }
                // A null rating or one at 0.0 or below is left out. A typical line reads "SEASON 1
                // · EPISODE 3   ·   ★ 8.2   ·   42 MIN".
                item.rating?.takeIf { it > 0.0 }?.let { meta.add(String.format("★ %.1f", it)) }
                minutes?.let { meta.add("$it MIN") }
                gdDetailMeta?.text = meta.joinToString("   ·   ")
                gdDetailDesc?.text = desc.orEmpty()
                loadGuideArt(gdDetailArt, item.artwork)
            }
            TvControlsSkin.BROADCAST -> {
                // Shows the SxxEyy code when present, otherwise the title in uppercase.
                gdMonLabel?.text = "PVW · " + (sxe ?: item.title.uppercase(Locale.US))
                loadGuideArt(gdMonArt, item.artwork)
            }
            TvControlsSkin.PULSE -> {
                // Gives for example "E4 · Title — description", and just the title when there is
                // no episode or description.
                val ep = item.episode?.let { "E$it" + " · " }.orEmpty()
                gdDetailDesc?.text = ep + item.title + (desc?.let { " — $it" } ?: "")
            }
            TvControlsSkin.TICKET -> {
                gdPop?.visibility = View.VISIBLE
                // Produces for example "S01E02 · TITLE".
                gdPopTitle?.text = ((sxe?.plus(" · ")) ?: "") + item.title.uppercase(Locale.US)
                val badge = ArrayList<String>()
                minutes?.let { badge.add("${it}m") }
                item.rating?.takeIf { it > 0.0 }?.let { badge.add(String.format("★ %.1f", it)) }
                // Without a description, falls back to a badge such as "42m · ★ 8.2", or an empty
                // string when both parts are missing.
                gdPopDesc?.text = desc ?: badge.joinToString(" · ")
                loadGuideArt(gdPopArt, item.artwork)
            }
            TvControlsSkin.FROST -> Unit // caption holds the episodes/watched count — no per-focus text
            TvControlsSkin.CLASSIC -> Unit
        }
    }

    /**
     * Loads [url] center-cropped into [view]; a missing, blank or "null" URL clears the view instead.
     */
    fun loadGuideArt(view: ImageView?, url: String?) {
        // A null view is ignored, so callers can pass cached fields that were never bound.
        if (view == null) return
        val safe = url?.takeIf { !it.equals("null", true) && !it.isBlank() }
        if (safe == null) {
            // Clearing cancels any pending Glide request for this view, so an earlier load cannot
            // fill it after it is emptied.
            Glide.with(activity).clear(view)
            view.setImageDrawable(null)
        } else {
            // Glide.with(activity) ties the request to the activity's lifecycle.
            Glide.with(activity)
                .load(safe)
                .centerCrop()
                .into(view)
        }
    }

}
