package com.drasaza.app.tv

import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable

/**
 * Vertical black scrim for the OTT controls: transparent at the top,
 * darkening to about 95% opacity at the bottom edge.
 */
class OttControlsShaderFactory : ShapeDrawable.ShaderFactory() {

    override fun resize(width: Int, height: Int): Shader =
        LinearGradient(
            0f, 0f, 0f, height.toFloat(),
            intArrayOf(0x00000000, 0x66000000, 0xD9000000.toInt(), 0xF2000000.toInt()),
            floatArrayOf(0f, 0.28f, 0.62f, 1f),
            Shader.TileMode.CLAMP,
        )
}
