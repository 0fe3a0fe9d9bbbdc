/*
 * Connects the IPTV guide overlay's views to the guide controller and the chrome controller, then
 * paints them with the host's style tokens. setupIptvOverlay is the entry point. It installs the
 * channel and EPG adapters, adds a scroll listener that pages zap windows, and binds the search
 * field, nav rail and EPG day tabs. It finishes by calling applyGuideStyle so the colours and
 * typefaces go on after the default button colours. The builder keeps only the activity, host and
 * chrome references, and the click handlers read controller state when the event fires, not at
 * setup. The two dialog methods pass the chosen channel number or source to the pager or the guide
 * controller.
 */
package com.drasaza.app.tv

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drasaza.app.R

/**
 * Builds the IPTV guide overlay (channel list, EPG panel, nav rail, tabs and
 * footer) and applies the active guide style.
 */
internal class TvIptvGuideOverlayBuilder(
    private val activity: AppCompatActivity,
    private val host: TvIptvGuideChromeController.Host,
    private val chrome: TvIptvGuideChromeController,
) {
    // ── setupIptvOverlay ──────────────────────────────────────────────────────

    fun setupIptvOverlay() {
        // Without a guide list the whole method returns here, so the EPG adapter, buttons, search
        // listeners and styling are all left unset.
        val list = host.iptvGuideController.iptvGuideList ?: return
        list.layoutManager = LinearLayoutManager(activity)
        // Disable item animations
        list.itemAnimator = null
        // The adapter gets its own mutable copy of the current browse channels. Its callbacks
        // decide on each tap whether the entry opens a series, plays an episode or starts a zap
        // session.
        host.iptvGuideController.iptvChannelAdapter = IptvChannelAdapter(
            host.iptvGuideController.iptvBrowseChannels.toMutableList(),
            onChannelClick = { entry ->
                if (isIptvSeriesSentinel(entry)) {
                    // Series sentinel rows don't play. They request a seriesEpisodes browse that
                    // uses the entry's url as the channel url, with its name and source.
                    host.iptvGuideController.requestIptvBrowse(
                        "seriesEpisodes",
                        channelUrl = entry.url,
                        title = entry.name,
                        sourceId = entry.sourceId
                    )
                } else if (host.iptvGuideController.iptvContentType == "episodes") {
                    // Episodes play directly without a zap session.
                    host.iptvGuideController.commitIptvAllCategorySearch()
                    // Zap paging is turned off before the switch, so the scroll listener's
                    // iptvZapPagingActive check stops any page prefetch during episode playback.
                    host.iptvGuideController.hideIptvGuide()
                    host.iptvGuideController.pager.disableIptvZapPaging()
                    host.iptvGuideController.navigator.switchToIptvChannel(entry)
                } else {
                    // Commit the search, close the overlay and start a category
                    // zap session from this entry.
                    host.iptvGuideController.commitIptvAllCategorySearch()
                    host.iptvGuideController.hideIptvGuide()
                    // Unlike the episode path, paging is not disabled here. The zap session begins
                    // from the tapped entry.
                    host.iptvGuideController.pager.beginIptvCategoryZapSession(entry)
                }
            },
            onChannelLongPress = { entry ->
                if (isIptvSeriesSentinel(entry)) {
                    // A long press on a series row only shows a hint, since there is no single
                    // playable item to favourite.
                    Toast.makeText(activity, "Open the series to choose an episode", Toast.LENGTH_SHORT).show()
                } else if (!host.iptvGuideController.iptvLists.any { !it.isBuiltin }) {
                    chrome.pickers.toggleIptvFavorite(entry)
                } else {
                    chrome.pickers.showIptvListPicker(entry)
                }
            },
            onChannelRequestEpg = { entry ->
                chrome.ensureIptvChannelEpg(entry)
            },
            guideTokens = host.guideTokens,
            guideStyle = host.guideStyle,
            nameTypeface = host.guideTokens?.let { host.guideTypeface(it.nameFont) },
            monoTypeface = host.guideTokens?.let { host.guideTypeface(it.monoFont) },
            headlineTypeface = host.guideTokens?.let { host.guideTypeface(it.headlineFont) },
            captionTypeface = host.guideTokens?.let { host.guideTypeface(it.captionFont) },
            tileCorner = when (host.guideStyle) {
                // Tile corner by style: GLASS 14dp, EDITION 8dp, any other style 3dp. The EPG rows
                // below use the same table.
                GuideStyle.GLASS -> host.dp(14).toFloat()
                GuideStyle.EDITION -> host.dp(8).toFloat()
                else -> host.dp(3).toFloat()
            },
            hairline = host.dp(2),
        )
        list.adapter = host.iptvGuideController.iptvChannelAdapter
        // Prefetch zap pages near either end of the list while zap paging is active
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // The three early returns make paging happen only when zap paging is active, the
            // source uses the in-place zap window, and no zap request is in flight.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val ctrl = host.iptvGuideController
                if (!ctrl.iptvZapPagingActive) return
                // Only sources using the in-place zap window page continuously.
                if (!host.iptvGuideController.iptvGuideUsesZapWindow) return
                // Skip while a zap request is already in flight.
                if (ctrl.iptvZapRequestInFlight) return
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                // Example with 100 items: moving down or not moving (dy 0) with lastVisible at 88
                // or more prefetches the next page (+1). Moving up with firstVisible between 0 and
                // 11 prefetches the previous page (-1). The firstVisible >= 0 check excludes
                // NO_POSITION (-1), which the layout manager returns when nothing is visible.
                val lastVisible = lm.findLastVisibleItemPosition()
                val firstVisible = lm.findFirstVisibleItemPosition()
                // With no adapter there is no item count to compare against, so no prefetch
                // happens.
                val totalItems = ctrl.iptvChannelAdapter?.itemCount ?: return
                if (dy >= 0 && lastVisible >= totalItems - 12) {
                    ctrl.pager.prefetchIptvZapPage(1, force = true)
                } else if (dy < 0 && firstVisible >= 0 && firstVisible < 12) {
                    // Near the top: load the previous page.
                    ctrl.pager.prefetchIptvZapPage(-1, force = true)
                }
            }
        })

        // Set up the EPG list, if the layout has one
        chrome.iptvEpgList?.layoutManager = LinearLayoutManager(activity)
        // The EPG adapter starts empty. Replay and record read chrome.iptvEpgEntry at click time,
        // so they act on whichever channel the EPG panel shows, and do nothing while that entry is
        // null.
        chrome.iptvEpgAdapter = IptvEpgAdapter(
            emptyList(),
            onReplay = { program ->
                val entry = chrome.iptvEpgEntry
                if (entry != null) host.iptvStartOverController.requestIptvCatchup(entry, program)
            },
            onRecordFuture = { program ->
                val entry = chrome.iptvEpgEntry
                if (entry != null) host.iptvRecordingActionsController.promptScheduleRecording(entry, program)
            },
            tokens = host.guideTokens,
            style = host.guideStyle,
            monoTypeface = host.guideTokens?.let { host.guideTypeface(it.monoFont) },
            headlineTypeface = host.guideTokens?.let { host.guideTypeface(it.headlineFont) },
            rowRadiusPx = when (host.guideStyle) {
                GuideStyle.GLASS -> host.dp(14).toFloat()
                GuideStyle.EDITION -> host.dp(8).toFloat()
                else -> host.dp(3).toFloat()
            },
            rowStrokePx = host.dp(2),
        )
        // The adapter is stored on chrome even when the layout has no EPG list, in which case it
        // is never attached.
        chrome.iptvEpgList?.adapter = chrome.iptvEpgAdapter

        // Base text color for the guide's buttons.
        val buttonIds = intArrayOf(
            R.id.iptv_nav_browse, R.id.iptv_nav_search, R.id.iptv_nav_favorites, R.id.iptv_nav_sources,
            R.id.iptv_nav_close, R.id.iptv_source_button, R.id.iptv_category_button,
            R.id.iptv_mode_live, R.id.iptv_epg_day_three_ago, R.id.iptv_epg_day_two_ago,
            R.id.iptv_epg_day_yesterday, R.id.iptv_epg_day_today, R.id.iptv_epg_day_tomorrow, R.id.iptv_epg_day_later
        )
        // This resource colour list is the fallback. When guide tokens exist, applyGuideStyle at
        // the end of setup overwrites these text colours with the tokens' button colours.
        buttonIds.forEach { id ->
            activity.findViewById<AppCompatButton>(id)
                ?.setTextColor(androidx.core.content.ContextCompat.getColorStateList(activity, R.color.iptv_premium_button_text))
        }
        // Hide utilities when no sources are configured.
        val hasSources = host.iptvSources.isNotEmpty()
        // GONE hides the favourites, sources and source-button views without leaving a gap. The
        // browse tab is marked selected as the starting tab.
        val sourcesVisibility = if (hasSources) View.VISIBLE else View.GONE
        activity.findViewById<View>(R.id.iptv_nav_favorites)?.visibility = sourcesVisibility
        activity.findViewById<View>(R.id.iptv_nav_sources)?.visibility = sourcesVisibility
        host.iptvGuideController.iptvSourceButton?.visibility = sourcesVisibility
        activity.findViewById<View>(R.id.iptv_nav_browse)?.isSelected = true
        host.iptvGuideController.iptvGuideSearch?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Blank or whitespace-only text restores the item count label. Any other text tells
            // the user that the search runs only on OK.
            override fun afterTextChanged(s: Editable?) {
                // While text is typed, prompt to commit the search; otherwise show the item count.
                host.iptvGuideController.iptvGuideCountText?.text =
                    if (s.isNullOrBlank()) host.iptvGuideController.iptvGuideItemCountLabel() else "Press OK to search"
            }
        })

        // Focusing the field starts an all-category search. The nav search button below calls the
        // same method and then requests focus.
        host.iptvGuideController.iptvGuideSearch?.onFocusChangeListener = android.view.View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) host.iptvGuideController.beginIptvAllCategorySearch()
        }
        host.iptvGuideController.iptvGuideSearch?.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP)) {
                host.iptvGuideController.requestIptvBrowse(
                    "browse",
                    query = host.iptvGuideController.iptvGuideSearch?.text?.toString()?.trim().orEmpty()
                )
                true
            } else false
        }

        // Nav rail and tab actions.
        activity.findViewById<View>(R.id.iptv_nav_browse)?.setOnClickListener {
            // If restoreIptvCategoryAfterSearch brings back the category from before the search,
            // only focus moves. Otherwise the search text is cleared, which also resets the count
            // label through the text watcher, and an unfiltered browse is requested.
            if (host.iptvGuideController.restoreIptvCategoryAfterSearch()) {
                host.iptvGuideController.focusCurrentIptvGuideRow()
            } else {
                host.iptvGuideController.iptvGuideSearch?.setText("")
                host.iptvGuideController.requestIptvBrowse("browse", query = "")
            }
        }
        activity.findViewById<View>(R.id.iptv_nav_search)?.setOnClickListener {
            host.iptvGuideController.beginIptvAllCategorySearch()
            host.iptvGuideController.iptvGuideSearch?.requestFocus()
        }
        activity.findViewById<View>(R.id.iptv_nav_favorites)?.setOnClickListener {
            // The first source flagged isFavorites is used. Without one, the user only sees a
            // toast.
            val favorites = host.iptvSources.firstOrNull { it.isFavorites }
            if (favorites != null) host.iptvGuideController.selectIptvSource(favorites)
            else Toast.makeText(activity, "No favorites source", Toast.LENGTH_SHORT).show()
        }
        // The nav-rail sources item and the header source button open the same picker.
        activity.findViewById<View>(R.id.iptv_nav_sources)?.setOnClickListener { showIptvSourcePicker() }
        activity.findViewById<View>(R.id.iptv_nav_close)?.setOnClickListener { host.iptvGuideController.hideIptvGuide() }
        host.iptvGuideController.iptvSourceButton?.setOnClickListener { showIptvSourcePicker() }
        host.iptvGuideController.iptvCategoryButton?.setOnClickListener { chrome.pickers.showIptvCategoryPicker() }
        activity.findViewById<View>(R.id.iptv_mode_live)?.setOnClickListener {
            host.iptvGuideController.selectIptvContentType("live")
        }
        // Day tabs pass an offset from today: three days ago is -3, yesterday -1, today 0,
        // tomorrow 1, and later 2.
        activity.findViewById<View>(R.id.iptv_epg_day_three_ago)?.setOnClickListener {
            chrome.selectIptvEpgDay(-3)
        }
        activity.findViewById<View>(R.id.iptv_epg_day_two_ago)?.setOnClickListener {
            chrome.selectIptvEpgDay(-2)
        }
        activity.findViewById<View>(R.id.iptv_epg_day_yesterday)?.setOnClickListener {
            chrome.selectIptvEpgDay(-1)
        }
        activity.findViewById<View>(R.id.iptv_epg_day_today)?.setOnClickListener {
            chrome.selectIptvEpgDay(0)
        }
        activity.findViewById<View>(R.id.iptv_epg_day_tomorrow)?.setOnClickListener {
            chrome.selectIptvEpgDay(1)
        }
        activity.findViewById<View>(R.id.iptv_epg_day_later)?.setOnClickListener {
            chrome.selectIptvEpgDay(2)
        }

        // Refreshing the chrome and the current name after all listeners are in place shows the
        // controller's current state. The style is applied last so its colours win.
        host.iptvGuideController.refreshIptvBrowserChrome()
        chrome.updateIptvGuideCurrentName()
        applyGuideStyle()
    }

    // ── Guide styling ─────────────────────────────────────────────────────────

    /** Apply the active GuideStyle's palette + type to every guide surface.
     *  Does nothing when the host has no guide tokens. */
    fun applyGuideStyle() {
        // With no tokens the layout keeps its XML look plus the default button colours set during
        // setup.
        val tokens = host.guideTokens ?: return
        val style = host.guideStyle
        // Panel corners are 18, 10 or 4dp for GLASS, EDITION and other styles. Row and button
        // corners are 12, 8 or 3dp. For example, GLASS gives 18dp panels and 12dp buttons.
        val panelCorner = when (style) {
            GuideStyle.GLASS -> host.dp(18).toFloat()
            GuideStyle.EDITION -> host.dp(10).toFloat()
            else -> host.dp(4).toFloat()
        }
        val rowCorner = when (style) {
            GuideStyle.GLASS -> host.dp(12).toFloat()
            GuideStyle.EDITION -> host.dp(8).toFloat()
            else -> host.dp(3).toFloat()
        }
        // Any of these typefaces may be null. Each use below falls back to the view's current
        // typeface in that case.
        val head = host.guideTypeface(tokens.headlineFont)
        val cap = host.guideTypeface(tokens.captionFont)
        val name = host.guideTypeface(tokens.nameFont)
        val mono = host.guideTypeface(tokens.monoFont)
        val buttonText = tokens.buttonTextColors()

        // Panel surfaces.
        activity.findViewById<View>(R.id.iptv_guide_panel)?.background =
            tokens.panelDrawable(panelCorner, host.dp(1))
        activity.findViewById<View>(R.id.iptv_epg_panel)?.background =
            tokens.panelDrawable(panelCorner, host.dp(1))
        activity.findViewById<View>(R.id.iptv_guide_now_playing)?.background =
            tokens.panelDrawable(panelCorner, host.dp(1))
        activity.findViewById<View>(R.id.iptv_nav_rail)?.setBackgroundColor(tokens.bg)
        activity.findViewById<View>(R.id.iptv_rail_divider)?.setBackgroundColor(tokens.hairline)
        activity.findViewById<TextView>(R.id.iptv_nav_logo)?.let {
            it.setBackgroundColor(tokens.fg)
            // OR-ing in 0xFF000000 forces full alpha, so a translucent bg token still gives opaque
            // logo text. For example, 0x80102030 becomes 0xFF102030.
            it.setTextColor(tokens.bg or 0xFF000000.toInt())
        }

        // Sub-rows tint to the page bg
        activity.findViewById<View>(R.id.iptv_mode_tabs)?.setBackgroundColor(tokens.bg)
        activity.findViewById<View>(R.id.iptv_epg_day_tabs)?.setBackgroundColor(tokens.bg)

        // Action buttons: background, text and icon tint; console style also
        // sets the mono face.
        val accentList = ColorStateList.valueOf(tokens.accent)
        listOf(
            R.id.iptv_nav_browse, R.id.iptv_nav_search, R.id.iptv_nav_favorites,
            R.id.iptv_nav_sources, R.id.iptv_nav_close, R.id.iptv_source_button,
            R.id.iptv_category_button, R.id.iptv_mode_live, R.id.iptv_epg_day_three_ago,
            R.id.iptv_epg_day_two_ago, R.id.iptv_epg_day_yesterday,
            R.id.iptv_epg_day_today, R.id.iptv_epg_day_tomorrow,
            R.id.iptv_epg_day_later
        ).forEach { id ->
            activity.findViewById<AppCompatButton>(id)?.let { b ->
                b.background = tokens.buttonBackground(rowCorner)
                b.setTextColor(buttonText)
                b.compoundDrawableTintList = buttonText
                // Only CONSOLE changes the button typeface, to mono. Other styles keep the
                // layout's font.
                if (style == GuideStyle.CONSOLE) b.typeface = mono ?: b.typeface
            }
        }

        // Panel kickers and titles.
        val neutralKicker = if (style == GuideStyle.EDITION) tokens.fgDim else tokens.accent
        listOf(R.id.iptv_guide_kicker, R.id.iptv_epg_kicker).forEach { id ->
            activity.findViewById<TextView>(id)?.let { tv ->
                tv.setTextColor(neutralKicker)
                when (style) {
                    GuideStyle.EDITION -> tv.typeface = cap?.let { Typeface.create(it, Typeface.ITALIC) } ?: tv.typeface
                    GuideStyle.CONSOLE -> tv.typeface = mono ?: tv.typeface
                    else -> {}
                }
            }
        }
        // The guide title and the EPG channel name share one rule: EDITION uses the headline face
        // and CONSOLE the name face.
        activity.findViewById<TextView>(R.id.iptv_guide_title)?.let { tv ->
            tv.setTextColor(tokens.fg)
            when (style) {
                GuideStyle.EDITION -> tv.typeface = head ?: tv.typeface
                GuideStyle.CONSOLE -> tv.typeface = name ?: tv.typeface
                else -> {}
            }
        }
        activity.findViewById<TextView>(R.id.iptv_epg_channel_name)?.let { tv ->
            tv.setTextColor(tokens.fg)
            when (style) {
                GuideStyle.EDITION -> tv.typeface = head ?: tv.typeface
                GuideStyle.CONSOLE -> tv.typeface = name ?: tv.typeface
                else -> {}
            }
        }
        activity.findViewById<TextView>(R.id.iptv_guide_count)?.setTextColor(tokens.fgFaint)
        activity.findViewById<TextView>(R.id.iptv_epg_channel_group)?.setTextColor(tokens.fgFaint)
        activity.findViewById<TextView>(R.id.iptv_epg_date)?.setTextColor(tokens.fgMid)
        activity.findViewById<TextView>(R.id.iptv_epg_empty)?.setTextColor(tokens.fgDim)
        // Footer hints.
        activity.findViewById<TextView>(R.id.iptv_footer_play)?.setTextColor(tokens.fgFaint)
        activity.findViewById<TextView>(R.id.iptv_footer_schedule)?.setTextColor(tokens.fgFaint)
        activity.findViewById<TextView>(R.id.iptv_footer_favorite)?.setTextColor(tokens.fgFaint)
        activity.findViewById<TextView>(R.id.iptv_epg_footer_channels)?.setTextColor(tokens.fgFaint)
        activity.findViewById<TextView>(R.id.iptv_epg_footer_replay)?.setTextColor(tokens.fgFaint)

        // Search field.
        host.iptvGuideController.iptvGuideSearch?.let { s ->
            s.background = tokens.searchDrawable(rowCorner)
            s.setTextColor(tokens.fg)
            s.setHintTextColor(tokens.fgFaint)
            s.compoundDrawableTintList = ColorStateList.valueOf(tokens.fgFaint)
            if (style == GuideStyle.CONSOLE) s.typeface = mono ?: s.typeface
        }

        // Loading spinners take the accent color.
        activity.findViewById<ProgressBar>(R.id.iptv_browse_loading)?.indeterminateTintList = accentList
        activity.findViewById<ProgressBar>(R.id.iptv_epg_loading)?.indeterminateTintList = accentList

        // Logo tiles and their fallback letters.
        val tileCorner = if (style == GuideStyle.EDITION) host.dp(24).toFloat() else rowCorner
        listOf(R.id.iptv_epg_logo_tile, R.id.iptv_guide_now_logo_tile).forEach { id ->
            activity.findViewById<View>(id)?.background =
                tokens.tileDrawable(tileCorner, host.dp(1))
        }
        listOf(R.id.iptv_epg_letter, R.id.iptv_guide_now_letter).forEach { id ->
            activity.findViewById<TextView>(id)?.setTextColor(tokens.fg)
        }
        // Now-playing strip text.
        activity.findViewById<TextView>(R.id.iptv_guide_current_epg)
            ?.setTextColor(tokens.live)
        activity.findViewById<TextView>(R.id.iptv_guide_current_name)
            ?.setTextColor(tokens.fg)
        activity.findViewById<TextView>(R.id.iptv_guide_current_group)
            ?.setTextColor(tokens.fgFaint)
    }

    // ── IPTV Channel Jump ──────────────────────────────────────────────────────

    fun showIptvChannelJumpDialog() {
        // The dialog opens only when the current index points at an existing channel that is live.
        // getOrNull turns a negative or out-of-range index into null.
        val current = host.iptvChannels.getOrNull(host.currentIptvIndex)
        if (current == null || !current.isLive) return

        // Numeric input with the GO action, so the keyboard's action key triggers the same jump as
        // the Jump button.
        val editText = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "Channel number"
            setSingleLine(true)
            imeOptions = EditorInfo.IME_ACTION_GO
            setPadding(
                host.dp(20),
                host.dp(14),
                host.dp(20),
                host.dp(14)
            )
        }

        // The positive button is built with no listener. The real one is attached after show, so
        // invalid input doesn't close the dialog.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Jump to channel")
            .setView(editText)
            .setPositiveButton("Jump", null)
            .setNegativeButton("Cancel", null)
            .create()

        // getButton returns a button only once the dialog is shown, which is why the button and
        // editor listeners are attached inside the show listener.
        dialog.setOnShowListener {
            fun jumpToTypedChannel() {
                // Empty text, non-digits and values too large for Int all give null. Zero is
                // rejected as well. For example, "0" and "99999999999" both show the error and
                // keep the dialog open.
                val value = editText.text?.toString()?.trim()?.toIntOrNull()
                if (value == null || value <= 0) {
                    editText.error = "Enter a valid channel number"
                    return
                }

                // The dialog closes before the pager is asked to jump to the number.
                dialog.dismiss()
                host.iptvGuideController.pager.requestIptvChannelJump(value)
            }

            // Validate before dismissing, so the positive button gets its own listener
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                jumpToTypedChannel()
            }
            editText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    jumpToTypedChannel()
                    true
                } else {
                    false
                }
            }
            editText.requestFocus()
            // The soft keyboard is forced visible so the number can be typed straight away on the
            // focused field.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

        dialog.show()
    }

    // ── Source selection ──────────────────────────────────────────────────────

    fun showIptvSourcePicker() {
        // Continue sources are not offered. If nothing is left, no dialog opens.
        val candidates = host.iptvSources.filterNot { it.isContinue }
        if (candidates.isEmpty()) return
        val labels = candidates.map { it.name }
        // The item index maps straight into candidates, because labels was built from that list in
        // the same order.
        AlertDialog.Builder(activity)
            .setTitle("Choose source")
            .setItems(labels.toTypedArray()) { _, index ->
                host.iptvGuideController.selectIptvSource(candidates[index])
            }
            .show()
    }
}
