/*
 * Shows each subtitle catalog result as a two-line list row: a bold white title above a smaller
 * light-gray detail line. Each line is cut to one line with a trailing ellipsis. Row padding and
 * minimum height are converted through the dialogs' host dp helper.
 */
package com.drasaza.app.tv

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

class TvSubtitleSearchDialogsCreateSubtitleCatalogResultAdapterClosure(
  data: List<SubtitleCatalogResult>,
  private val dialogs: TvSubtitleSearchDialogs,
  context: android.content.Context
) : ArrayAdapter<SubtitleCatalogResult>(context, 0, data) {

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    // Reuses the recycled row only if it is a LinearLayout; otherwise it builds a new vertical row
    // with fixed padding.
    val layout = (convertView as? LinearLayout) ?: LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dialogs.host.dp(20), dialogs.host.dp(12), dialogs.host.dp(20), dialogs.host.dp(12))
      minimumHeight = dialogs.host.dp(72)
    }
    // A recycled row still holds the previous item's two text views, so they are cleared to stop
    // rows from piling up extra lines.
    layout.removeAllViews()

    val result = getItem(position)
    val title = TextView(context).apply {
      // A null item gives an empty title and detail instead of failing.
      text = result?.titleLine().orEmpty()
      textSize = 18f
      setTextColor(Color.WHITE)
      setTypeface(Typeface.DEFAULT_BOLD)
      maxLines = 1
      ellipsize = TextUtils.TruncateAt.END
    }

    val detail = TextView(context).apply {
      text = result?.detailLine().orEmpty()
      textSize = 14f
      setTextColor(Color.LTGRAY)
      maxLines = 1
      ellipsize = TextUtils.TruncateAt.END
    }

    layout.addView(title, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ))
    layout.addView(detail, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ))

    return layout
  }

}
