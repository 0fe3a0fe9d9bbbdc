package com.drasaza.app.util

import androidx.media3.exoplayer.RenderersFactory

/**
 * The player's renderers factory, wrapped so the subtitle sync offset can be tuned on a built
 * player: embedded text is rendered [getCurrentOffsetUs] later than the media clock.
 */
class OffsetRenderersFactory(private val delegate: RenderersFactory) : RenderersFactory by delegate {
    @Volatile
    private var offsetUs = 0L

    fun getCurrentOffsetUs(): Long = offsetUs

    fun setOffsetUs(offsetUs: Long) {
        this.offsetUs = offsetUs
    }
}
