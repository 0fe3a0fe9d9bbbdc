/*
 * Holds one display mode option: its id, resolution and refresh rate.
 */
package com.drasaza.app.tv

data class TvDisplayModeCandidate(
    val id: Int,
    val width: Int,
    val height: Int,
    val refreshRate: Float
)
