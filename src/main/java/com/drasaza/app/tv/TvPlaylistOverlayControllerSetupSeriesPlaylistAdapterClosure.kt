package com.drasaza.app.tv

import android.view.View

/**
 * Bind callback of the series playlist adapter; forwards to
 * [TvPlaylistGuideSkin.guideSkinBind].
 */
internal class TvPlaylistOverlayControllerSetupSeriesPlaylistAdapterClosure(
    private val guideSkin: TvPlaylistGuideSkin,
) : (View, PlaybackItem, Int, Boolean) -> Unit {
    override fun invoke(
        view: View,
        item: PlaybackItem,
        position: Int,
        isSelected: Boolean,
    ) {
        guideSkin.guideSkinBind(view, item, position, isSelected)
    }
}
