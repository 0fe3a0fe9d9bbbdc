/*
 * Builds one focusable, single-line TextView row per list entry in code, styled from the stock
 * resources or, when tokens are given, from the theme. Rows whose entry id is in membership get a
 * check-mark prefix and the selected state. The adapter reports no rows until setReady(true) is
 * called. A click calls onToggle and then rebinds that row, which reads the membership set held
 * since construction.
 */
package com.drasaza.app.tv

import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drasaza.app.AppResourceIds

/** [onToggle] fires when a row is clicked, with the tapped entry; the row is then rebound
 *  to reflect [membership]. */
class IptvListPickerAdapter(
    private val lists: List<IptvListEntry>,
    private val membership: Set<String>,
    // Theme colours; null keeps the stock premium button styling.
    private val tokens: GuideTokens? = null,
    private val rowRadiusPx: Float = 0f,
    private val onToggle: (IptvListEntry) -> Unit
) : RecyclerView.Adapter<IptvListPickerAdapter.ViewHolder>() {

    class ViewHolder(val label: TextView) : RecyclerView.ViewHolder(label)

    // Rows render only after setReady(true).
    private var ready: Boolean = false
    /**
     * Converts dp to whole pixels by truncation; for example, 52 dp at density 2.75 gives 143 px.
     */
    private fun px(density: Float, dp: Int) = (dp * density).toInt()

    /**
     * While not ready, the count is zero, so RecyclerView creates and binds no rows.
     */
    override fun getItemCount(): Int = if (ready) lists.size else 0

    fun setReady(value: Boolean) {
        // An unchanged value returns early, which avoids a needless full rebind.
        if (ready == value) return
        ready = value
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val density = parent.resources.displayMetrics.density

        val label = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, px(density, 52)
            ).apply { bottomMargin = px(density, 6) }
            isFocusable = true
            isClickable = true
            gravity = Gravity.CENTER_VERTICAL
            setPadding(px(density, 16), 0, px(density, 16), 0)
            if (tokens == null) {
                setBackgroundResource(AppResourceIds.drawable.iptv_premium_button_bg)
                setTextColor(androidx.core.content.ContextCompat.getColorStateList(context, AppResourceIds.color.iptv_premium_button_text))
            } else {
                // Themed button background and text colours.
                background = tokens.buttonBackground(rowRadiusPx)
                setTextColor(tokens.buttonTextColors())
            }
            textSize = 15f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            stateListAnimator = null
        }

        return ViewHolder(label)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry = lists[position]
        // Membership is matched on the entry id, never the display name.
        val inList = membership.contains(entry.id)
        holder.label.text = if (inList) "✓  ${entry.name}" else entry.name
        holder.label.isSelected = inList
        // The listener captures the position from bind time; notifyItemChanged rebinds that row so
        // its label and selected state reflect membership again.
        holder.label.setOnClickListener {
            onToggle(entry)
            notifyItemChanged(position)
        }
        // Slight scale-up while the row has focus.
        holder.label.setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.015f else 1f)
                .scaleY(if (hasFocus) 1.015f else 1f)
                .setDuration(120)
                .start()
        }
    }
}
