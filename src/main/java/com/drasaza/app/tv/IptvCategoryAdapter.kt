/*
 * A RecyclerView adapter whose rows are single TextViews built in code, one per category string.
 * Each row is styled either from the stock resources or from GuideTokens. update replaces the
 * whole list and rebinds every row. A click passes the row's category to onPick.
 */
package com.drasaza.app.tv

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.drasaza.app.AppResourceIds

/**
 * The rows of the category picker. The [selected] category is highlighted ("All categories", the
 * first row, when none is); up from the first row goes back to the search field [searchInputId].
 */
class IptvCategoryAdapter(
    private val selected: String?,
    private val searchInputId: Int,
    private val tokens: GuideTokens?,
    private val rowRadiusPx: Int,
    private val onPick: (String) -> Unit,
) : RecyclerView.Adapter<IptvCategoryAdapter.ViewHolder>() {

    class ViewHolder(val label: TextView) : RecyclerView.ViewHolder(label)

    private var categories: List<String> = emptyList()

    fun update(items: List<String>) {
        /**
         * The list is copied, so later changes to the caller's list can't alter the rows without a
         * notify.
         */
        categories = items.toList()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = categories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val density = parent.resources.displayMetrics.density
        val label = TextView(parent.context).apply {
            // Rows are 48 dp tall with a 4 dp gap; at density 2 that is 96 px and 8 px.
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (48 * density).toInt())
                .apply { bottomMargin = (4 * density).toInt() }
            isFocusable = true
            isClickable = true
            gravity = Gravity.CENTER_VERTICAL
            setPadding((16 * density).toInt(), 0, (16 * density).toInt(), 0)
            textSize = 15f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            if (tokens == null) {
                setBackgroundResource(AppResourceIds.drawable.iptv_premium_button_bg)
                setTextColor(ContextCompat.getColorStateList(context, AppResourceIds.color.iptv_premium_button_text))
            } else {
                // With tokens, the row fills with the accent when focused and is outlined when
                // selected, so the highlight from onBindViewHolder shows.
                background = tokens.buttonBackground(rowRadiusPx.toFloat())
                setTextColor(tokens.buttonTextColors())
            }
        }
        return ViewHolder(label)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]
        holder.label.text = category
        // With no selection, only position 0 is highlighted. Otherwise the strings are compared,
        // so duplicate names would all be highlighted.
        holder.label.isSelected = if (selected == null) position == 0 else category == selected
        // NO_ID is set explicitly because holders are recycled: a former first row must stop
        // leading up to the search field.
        holder.label.nextFocusUpId = if (position == 0) searchInputId else View.NO_ID
        // The listener captures the category at bind time, so a click reports that row's string.
        holder.label.setOnClickListener { onPick(category) }
    }
}
