package com.drasaza.app.tv

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Repeat-aware "holding up" detection for a list. Only repeated DPAD_UP events count,
 * and only once the next upward focus target is no longer inside the list.
 *
 * Walks the real focus chain:
 * focused child -> no target (null) / outside the list -> true, mid-list -> false.
 */
object TvGuideHeldUp {

    fun holdsInList(rv: RecyclerView?, event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_DPAD_UP || event.repeatCount == 0) return false
        if (rv == null) return false
        val focused = rv.findFocus() ?: return false
        val next = focused.focusSearch(View.FOCUS_UP) ?: return true
        return !isInside(rv, next)
    }

    private fun isInside(ancestor: View, start: View?): Boolean {
        var cur = start
        while (cur != null) {
            if (cur === ancestor) return true
            cur = cur.parent as? View
        }
        return false
    }
}
