/*
 * Routes an AdapterView item click to one of two static dialog handlers, forwarding the adapter, a
 * target and an extra value captured at construction. Each constructor fixes mode, so the
 * constructor chosen decides which handler onItemClick calls.
 */
package com.drasaza.app.tv

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.j_2
import kotlin.jvm.internal.r_2

// Shared list-click listener; [mode] selects which dialog handler receives the click.
class ItemClickDispatcher : AdapterView.OnItemClickListener {
    val mode: Int
    val target: Any
    val adapter: ArrayAdapter<*>
    /**
     * Held as Any; its concrete type is tied to mode and is only recovered by the cast in
     * onItemClick.
     */
    val extra: Any
    constructor(target: TorboxTvPlayerActivity, adapter: ArrayAdapter<*>, dialogView: j_2) {
        mode = 0; this.target = target; this.adapter = adapter; extra = dialogView
    }
    constructor(adapter: ArrayAdapter<*>, target: TvSubtitleSearchDialogs, dialogView: r_2) {
        mode = 1; this.adapter = adapter; this.target = target; extra = dialogView
    }
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Mode 0 goes to the player activity handler; any other value goes to the subtitle search
        // handler, whose arguments begin with the adapter, matching its constructor's order.
        when (mode) {
            0 -> TorboxTvPlayerActivity.onDialogItemClick(
                target as TorboxTvPlayerActivity, adapter, extra as j_2, parent, view, position, id
            )
            else -> TvSubtitleSearchDialogs.onSearchResultClick(
                adapter, target as TvSubtitleSearchDialogs, extra as r_2, parent, view, position, id
            )
        }
    }
}
