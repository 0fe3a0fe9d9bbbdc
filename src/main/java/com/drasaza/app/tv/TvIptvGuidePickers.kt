/*
 * Builds the TV IPTV guide's modal pickers and the helpers that change a channel's favorite state,
 * list membership and guide row. All shared state lives on host.iptvGuideController. These methods
 * read its categories, lists and channel collections, write back the selected category, favorite
 * flags and browse rows, and then ask it to refresh the adapter or chrome. Changes are sent to the
 * Flutter side as calls on MainActivity.androidTvPlayerChannel. List membership is fetched
 * asynchronously after its dialog is already showing. When that channel is null,
 * showIptvListPicker falls back to toggleIptvFavorite; when a channel leaves the list being
 * browsed, it calls removeIptvGuideRow.
 */
package com.drasaza.app.tv

import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drasaza.app.MainActivity
import com.drasaza.app.R
import io.flutter.plugin.common.MethodChannel

/**
 * Keeps no state of its own between calls: each picker builds fresh views, adapters and local sets
 * every time it is opened.
 */
class TvIptvGuidePickers(
    private val activity: AppCompatActivity,
    private val host: TvIptvGuideChromeController.Host,
    private val chrome: TvIptvGuideChromeController,
) {
    fun showIptvCategoryPicker() {
        // Takes a snapshot copy, so filtering while the dialog is open works on a fixed list even
        // if the controller's categories change.
        val categories = host.iptvGuideController.iptvCategories.toList()
        // Caps the list height at the smaller of 400dp and half the screen height. At density 2 on
        // a 1080px-tall screen, dp(400) is 800 and half the height is 540, so the list gets 540px.
        val maxHeight = minOf(
            host.dp(400),
            (activity.resources.displayMetrics.heightPixels * 0.5f).toInt(),
        )

        val container = android.widget.LinearLayout(activity)
        container.orientation = android.widget.LinearLayout.VERTICAL
        container.setPadding(host.dp(24), host.dp(8), host.dp(24), 0)

        val tokens = host.guideTokens
        val searchInput = EditText(activity).apply {
            id = View.generateViewId()
            isSingleLine = true
            hint = "Search categories"
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_DONE
            // Without theme tokens the field falls back to fixed white-on-dark colors and a
            // drawable background; with tokens, all colors and the rounded background come from
            // the theme.
            if (tokens == null) {
                setTextColor(0xFFFFFFFF.toInt())
                setHintTextColor(0x80FFFFFF.toInt())
                setBackgroundResource(R.drawable.iptv_guide_search_bg)
                setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_search, 0, 0, 0,
                )
                compoundDrawablePadding = host.dp(10)
                compoundDrawableTintList =
                    android.content.res.ColorStateList.valueOf(0xB3FFFFFF.toInt())
            } else {
                setTextColor(tokens.fg)
                setHintTextColor(tokens.fgFaint)
                background = tokens.searchDrawable(host.dp(10).toFloat())
                setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_search, 0, 0, 0,
                )
                compoundDrawablePadding = host.dp(10)
                compoundDrawableTintList =
                    android.content.res.ColorStateList.valueOf(tokens.fgFaint)
            }
            setPadding(host.dp(16), 0, host.dp(16), 0)
        }
        val statusText = TextView(activity).apply {
            setPadding(host.dp(2), host.dp(12), host.dp(2), host.dp(8))
            setTextColor(tokens?.fgDim ?: 0xB3FFFFFF.toInt())
            textSize = 13f
        }
        val list = RecyclerView(activity).apply {
            id = View.generateViewId()
            layoutManager = LinearLayoutManager(activity)
            isFocusable = true
            clipToPadding = false
            setPadding(0, 0, 0, host.dp(16))
        }

        container.addView(
            searchInput,
            android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                host.dp(48),
            ),
        )
        container.addView(
            statusText,
            android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        container.addView(
            list,
            android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                maxHeight,
            ),
        )

        // The adapter's click lambda captures dialog before it exists. It is assigned at
        // builder.create() before show(), so no row can be clicked while it is still unset.
        lateinit var dialog: AlertDialog
        // This label is always the first row, and picking it stores null as the selected category.
        val allLabel = "All categories"
        val adapter = IptvCategoryAdapter(
            host.iptvGuideController.iptvSelectedCategory,
            searchInput.id,
            tokens,
            host.dp(8),
        ) { selected ->
            dialog.dismiss()
            host.iptvGuideController.commitIptvAllCategorySearch()
            // Sets the new selection before the refresh and browse request below, so both see the
            // new category. The browse request uses an empty query, matching the cleared search
            // field.
            host.iptvGuideController.iptvSelectedCategory =
                if (selected == allLabel) null else selected
            host.iptvGuideController.iptvGuideSearch?.setText("")
            host.iptvGuideController.refreshIptvBrowserChrome()
            host.iptvGuideController.requestIptvBrowse("browse", "")
        }
        list.adapter = adapter

        // Every whitespace-separated term must appear in the category name.
        fun applyCategoryFilter(query: String) {
            val normalized = query.trim().lowercase()
            // Splits the query on runs of whitespace and drops empty pieces. For "  Sports  UK ",
            // the terms are ["sports","uk"], so "UK Sports HD" matches but "Sports" does not. A
            // blank query gives no terms and shows every category.
            val terms = normalized.split("\\s+".toRegex()).filter { it.isNotEmpty() }
            val filtered = if (terms.isEmpty()) {
                categories
            } else {
                categories.filter { category ->
                    val value = category.lowercase()
                    terms.all(value::contains)
                }
            }
            // The "All categories" row is prepended even when nothing matches, so the list is
            // never empty. The status count leaves that row out: three matches give four rows and
            // the text "3 categories".
            adapter.update(listOf(allLabel) + filtered)
            statusText.text = when {
                // An empty source list takes precedence over a query with no matches.
                categories.isEmpty() -> "No categories available"
                filtered.isEmpty() -> "No matching categories"
                filtered.size == 1 -> "1 category"
                else -> "${filtered.size} categories"
            }
        }

        searchInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: android.text.Editable?) {
                // Every edit re-filters the full snapshot from scratch, so deleting characters
                // widens the results again.
                applyCategoryFilter(s?.toString().orEmpty())
            }
        })
        // D-pad down from the search field jumps to the first category row.
        searchInput.setOnKeyListener { _, keyCode, event ->
            if (
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                event.action == KeyEvent.ACTION_DOWN &&
                event.repeatCount == 0
            ) {
                // Scrolls first and requests focus in a post, because row 0's view holder may not
                // be bound until after layout. If it still is not bound, the lookup returns null
                // and focus stays put. Only the first key-down is consumed; repeats fall through
                // to default handling.
                list.scrollToPosition(0)
                list.post { list.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
                true
            } else {
                false
            }
        }
        searchInput.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The keyboard's Done action moves focus to the first row, the same way D-pad down
                // does.
                list.scrollToPosition(0)
                list.post { list.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
                true
            } else {
                false
            }
        })
        // Fills the list before the dialog opens, so every category is visible at first.
        applyCategoryFilter("")

        val builder = AlertDialog.Builder(activity, R.style.Theme_Drasaza_SubtitleDialog)
            .setTitle("Choose category")
            .setView(container)
        // A null listener means Cancel just dismisses the dialog without changing the selection.
        builder.setNegativeButton("Cancel", null)
        dialog = builder.create()

        // A rounded panel background is applied only when theme tokens exist; otherwise the dialog
        // style's own background remains.
        if (tokens != null) {
            dialog.window?.setBackgroundDrawable(android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = host.dp(18).toFloat()
                setColor(tokens.panelOpaque)
                setStroke(host.dp(1), tokens.hairline2)
            })
        }

        // Once the dialog is shown, focus goes to the search field and the soft keyboard is forced
        // visible.
        dialog.setOnShowListener {
            searchInput.requestFocus()
            dialog.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE,
            )
        }
        dialog.show()
    }

    fun showIptvListPicker(entry: IptvChannelEntry) {
        // Without the channel there is no list data to show, so the call just toggles the favorite
        // flag and returns without opening a dialog.
        val methodChannel = MainActivity.androidTvPlayerChannel ?: run {
            toggleIptvFavorite(entry)
            return
        }

        val maxHeight = minOf(
            host.dp(400),
            (activity.resources.displayMetrics.heightPixels * 0.5f).toInt(),
        )
        val dialogView = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(host.dp(24), host.dp(8), host.dp(24), 0)
        }

        val tokens = host.guideTokens
        val statusText = TextView(activity).apply {
            setPadding(host.dp(2), host.dp(4), host.dp(2), host.dp(8))
            setTextColor(tokens?.fgDim ?: 0xB3FFFFFF.toInt())
            textSize = 13f
            text = "Loading lists…"
        }
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            isFocusable = true
            clipToPadding = false
            setPadding(0, 0, 0, host.dp(16))
        }

        dialogView.addView(
            statusText,
            android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        dialogView.addView(
            list,
            android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                maxHeight,
            ),
        )

        // The adapter, the click lambda and the async result all share this one mutable set. It
        // starts empty and is filled when the membership reply arrives.
        val selectedListIds = mutableSetOf<String>()
        val adapter = IptvListPickerAdapter(
            host.iptvGuideController.iptvLists,
            selectedListIds,
            tokens,
            host.dp(8).toFloat(),
        ) { item ->
            val wasInList = item.id in selectedListIds
            // The new membership is the inverse of the current one, and the set is updated to
            // match before any side effects run.
            val nextAdded = !wasInList
            if (!wasInList) {
                selectedListIds += item.id
            } else {
                selectedListIds -= item.id
            }
            // Built-in lists mirror the channel's favorite flag.
            if (item.isBuiltin) {
                // The new membership is written onto the entry's favorite flag, so the row's
                // favorite marker updates right away.
                entry.isFavorite = nextAdded
                host.iptvGuideController.iptvChannelAdapter?.notifyFavoriteFor(entry)
            }
            // Removing from the list currently being browsed drops the row.
            if (wasInList) {
                // Only a removal can drop a row. It happens when the active source shows exactly
                // this list, or when the item is a built-in list and the active source is the
                // favorites view.
                val activeSource = host.iptvSources.find { it.id == host.iptvSourceId }
                if (
                    activeSource != null &&
                    (activeSource.listId == item.id || (item.isBuiltin && activeSource.isFavorites))
                ) {
                    removeIptvGuideRow(entry)
                }
            }
            // One call is sent per toggle. It carries the target list id, the new membership in
            // inList, and the channel's descriptive fields.
            val payload = hashMapOf(
                "listId" to item.id,
                "inList" to nextAdded,
                "url" to entry.url,
                "name" to entry.name,
                "logoUrl" to entry.logoUrl,
                "group" to entry.group,
                "sourceId" to entry.sourceId,
                "channelNumber" to entry.channelNumber,
                "contentType" to entry.contentType,
                "duration" to entry.duration,
                "httpHeaders" to entry.httpHeaders,
            )
            methodChannel.invokeMethod("setIptvChannelInList", payload)
        }

        list.adapter = adapter

        val builder = AlertDialog.Builder(
            activity,
            R.style.Theme_Drasaza_SubtitleDialog,
        )
            .setTitle(entry.name)
            .setView(dialogView)
        builder.setNegativeButton("Done", null)
        val dialog = builder.create()
        if (tokens != null) {
            dialog.window?.setBackgroundDrawable(android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = host.dp(18).toFloat()
                setColor(tokens.panelOpaque)
                setStroke(host.dp(1), tokens.hairline2)
            })
        }
        // The dialog is shown before the membership request, so the status reads "Loading lists…"
        // until the callback runs.
        dialog.show()

        methodChannel.invokeMethod(
            "getIptvChannelListMembership",
            hashMapOf("url" to entry.url),
            object : MethodChannel.Result {
                override fun success(payload: Any?) {
                    // Parses the reply defensively. A non-map reply, a missing key or a
                    // non-iterable value gives an empty list, and non-string elements are skipped;
                    // {"listIds": ["a", 3, "b"]} yields ["a","b"].
                    val ids = (payload as? Map<*, *>)
                        ?.get("listIds")
                        ?.let { it as? Iterable<*> }
                        ?.mapNotNull { it as? String }
                        .orEmpty()
                    // The set is refilled in place rather than replaced, because the adapter and
                    // the click lambda hold this same instance. Any toggles made before the reply
                    // are overwritten.
                    selectedListIds.clear()
                    selectedListIds.addAll(ids)
                    adapter.notifyDataSetChanged()
                    adapter.setReady(true)
                    list.post { list.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
                    statusText.text =
                        if (ids.isEmpty()) "Toggle lists to update this channel." else "Channel is in ${ids.size} list(s)."
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    // On failure the set stays empty and the dialog stays open. Only the status
                    // text changes, and the adapter is not marked ready.
                    statusText.text = "Couldn't load lists."
                }

                override fun notImplemented() {
                    statusText.text = "Couldn't load lists."
                }
            },
        )
    }

    fun toggleIptvFavorite(entry: IptvChannelEntry) {
        // The flag is flipped locally first; the payload and toast below read the new value.
        entry.isFavorite = !entry.isFavorite
        // Saved search results hold separate instances; sync the ones with the same identity fields.
        if (host.iptvGuideController.iptvAllCategorySearchActive) {
            // Saved search results are separate objects, so copies are matched on url, name and
            // sourceId together. They are synced only while the all-category search is active.
            host.iptvGuideController.iptvSearchSavedChannels
                .filter {
                    it.url == entry.url && it.name == entry.name && it.sourceId == entry.sourceId
                }
                .forEach { it.isFavorite = entry.isFavorite }
        }
        host.iptvGuideController.iptvChannelAdapter?.notifyFavoriteFor(entry)

        val payload = hashMapOf(
            "url" to entry.url,
            "name" to entry.name,
            "logoUrl" to entry.logoUrl,
            "group" to entry.group,
            "sourceId" to entry.sourceId,
            "channelNumber" to entry.channelNumber,
            "contentType" to entry.contentType,
            "duration" to entry.duration,
            "httpHeaders" to entry.httpHeaders,
            "isFavorite" to entry.isFavorite,
        )
        // When the channel is null the change stays local and is not sent, but the toast still
        // shows.
        MainActivity.androidTvPlayerChannel?.invokeMethod("setIptvFavorite", payload)

        Toast.makeText(
            activity,
            if (entry.isFavorite) "Added to favorites" else "Removed from favorites",
            Toast.LENGTH_SHORT,
        ).show()
    }

    fun removeIptvGuideRow(entry: IptvChannelEntry) {
        // The currently playing channel's row is never removed.
        if (entry.isCurrent) return
        // Matching uses identity (===), not equality, so other instances with the same url stay in
        // place.
        val removed = host.iptvGuideController.iptvBrowseChannels.removeAll { it === entry }
        host.iptvGuideController.iptvSearchSavedChannels.removeAll { it === entry }
        // The row is also removed from the saved search results, but only a removal from the
        // browse list triggers the adapter and chrome updates.
        if (!removed) return
        // The adapter gets a copy of the browse list, so later removals from the controller's list
        // do not change the adapter's data directly.
        host.iptvGuideController.iptvChannelAdapter?.updateChannels(host.iptvGuideController.iptvBrowseChannels.toList())
        host.iptvGuideController.refreshIptvBrowserChrome()
    }
}
