package com.drasaza.app.tv

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.flutter.plugin.common.MethodChannel

/**
 * Replaces the channel's list membership with the ids from the reply, then
 * enables the picker and focuses its first row. On failure only the status
 * text changes.
 */
class TvIptvGuidePickersShowIptvListPickerClosure(
    private val membership: MutableSet<String>,
    private val statusText: TextView,
    private val adapter: IptvListPickerAdapter,
    private val listView: RecyclerView,
) : MethodChannel.Result {
    override fun success(result: Any?) {
        val ids = (result as? List<*>)?.mapNotNull { it as? String }?.toSet().orEmpty()
        membership.clear()
        membership.addAll(ids)
        statusText.text = "Pick the lists this channel belongs to"
        adapter.setReady(true)
        listView.post { focusFirstItem(listView) }
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        statusText.text = "Couldn't load your lists"
    }

    override fun notImplemented() {
        statusText.text = "Couldn't load your lists"
    }

    companion object {
        // Moves focus to the first row once it has been laid out.
        private fun focusFirstItem(listView: RecyclerView) {
            val first = listView.findViewHolderForAdapterPosition(0)
            first?.itemView?.requestFocus()
        }
    }
}
