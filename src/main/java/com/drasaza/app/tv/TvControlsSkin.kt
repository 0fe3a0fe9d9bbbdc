package com.drasaza.app.tv

import com.drasaza.app.AppResourceIds

/** Look of the TV player's controls dock and of its guide-style playlist. CLASSIC is the plain dock. */
enum class TvControlsSkin { OTT, FROST, MARQUEE, BROADCAST, PULSE, TICKET, CLASSIC }

/**
 * What a skinned dock needs: the layout that replaces `drasaza_controls_root`, whether a scrim sits
 * behind it, the progress track heights, the focus lift and scale of its buttons, and its own
 * play/pause icons (null keeps the stock icons). CLASSIC has no spec.
 */
data class DockSkinSpec(
    val layoutRes: Int,
    val applyShaderScrim: Boolean,
    val trackIdleDp: Float,
    val trackFocusDp: Float,
    val focusLiftDp: Float,
    val focusScale: Float,
    val playIconRes: Int?,
    val pauseIconRes: Int?,
) {
    companion object {
        fun forSkin(skin: TvControlsSkin): DockSkinSpec? {
            return when (skin) {
                TvControlsSkin.OTT -> DockSkinSpec(AppResourceIds.layout.view_drasaza_tv_ott_controls, true, 4f, 8f, 4f, 1.08f, AppResourceIds.drawable.ic_dock_play, AppResourceIds.drawable.ic_dock_pause)
                TvControlsSkin.FROST -> DockSkinSpec(AppResourceIds.layout.view_drasaza_tv_frost_controls, false, 3f, 6f, 3f, 1.06f, AppResourceIds.drawable.ic_wire_play, AppResourceIds.drawable.ic_wire_pause)
                TvControlsSkin.MARQUEE -> DockSkinSpec(AppResourceIds.layout.view_drasaza_tv_marquee_controls, true, 2f, 5f, 2f, 1.05f, AppResourceIds.drawable.ic_wire_play, AppResourceIds.drawable.ic_wire_pause)
                TvControlsSkin.BROADCAST -> DockSkinSpec(AppResourceIds.layout.view_drasaza_tv_broadcast_controls, true, 4f, 6f, 0f, 1.04f, AppResourceIds.drawable.ic_dock_play, AppResourceIds.drawable.ic_dock_pause)
                TvControlsSkin.PULSE -> DockSkinSpec(AppResourceIds.layout.view_drasaza_tv_pulse_controls, true, 4f, 8f, 4f, 1.1f, AppResourceIds.drawable.ic_dock_play, AppResourceIds.drawable.ic_dock_pause)
                TvControlsSkin.TICKET -> DockSkinSpec(AppResourceIds.layout.view_drasaza_tv_ticket_controls, false, 3f, 6f, 2f, 1.05f, AppResourceIds.drawable.ic_wire_play, AppResourceIds.drawable.ic_wire_pause)
                TvControlsSkin.CLASSIC -> null
            }
        }
    }
}
