package com.drasaza.app.tv

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable

/** Style of the live-TV guide and of the live dock. CLASSIC keeps the stock look and has no tokens. */
enum class GuideStyle { CLASSIC, GLASS, EDITION, CONSOLE }

/**
 * Palette, surfaces and font names of a [GuideStyle]: what the guide builder, the EPG and list
 * picker adapters and the live dock paint with. Colours are ARGB; font names go through the
 * host's `guideTypeface`.
 */
data class GuideTokens(
    val bg: Int,
    val panelOpaque: Int,
    val panel: Int,
    val fg: Int,
    val fgMid: Int,
    val fgDim: Int,
    val fgFaint: Int,
    val hairline: Int,
    val hairline2: Int,
    val accent: Int,
    val onAccent: Int,
    val live: Int,
    val headlineFont: String,
    val captionFont: String,
    val nameFont: String,
    val monoFont: String,
) {
    fun panelDrawable(radius: Float, stroke: Int): Drawable = shape(panel, radius, stroke, hairline)

    fun tileDrawable(radius: Float, stroke: Int): Drawable = shape(hairline, radius, stroke, hairline2)

    fun searchDrawable(radius: Float): Drawable = shape(hairline, radius, 1, hairline2)

    /** EPG row card: plain at rest, outlined in the accent when focused. */
    fun rowBackground(radius: Float, stroke: Int): Drawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), shape(hairline2, radius, maxOf(stroke, 1) * 2, accent))
        addState(intArrayOf(), shape(hairline, radius, stroke, hairline))
    }

    /** Guide and dock buttons: filled with the accent when focused or selected. */
    fun buttonBackground(radius: Float): Drawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), shape(accent, radius, 0, accent))
        addState(intArrayOf(android.R.attr.state_selected), shape(hairline2, radius, 1, accent))
        addState(intArrayOf(), shape(hairline, radius, 1, hairline2))
    }

    fun buttonTextColors(): ColorStateList = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(onAccent, fgFaint, fg),
    )

    private fun shape(fill: Int, radius: Float, stroke: Int, strokeColor: Int) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = radius
        if (stroke > 0) setStroke(stroke, strokeColor)
    }

    companion object {
        /** Tokens of a style; null for CLASSIC, whose surfaces come from the stock drawables. */
        fun forStyle(style: GuideStyle): GuideTokens? = when (style) {
            GuideStyle.CLASSIC -> null
            GuideStyle.GLASS -> GuideTokens(
                0xCC0B1020.toInt(), 0xF20B1020.toInt(), 0x990F1629.toInt(), 0xFFFFFFFF.toInt(), 0xD9FFFFFF.toInt(),
                0xB3FFFFFF.toInt(), 0x80FFFFFF.toInt(), 0x1FFFFFFF, 0x33FFFFFF, 0xFF5AC8FA.toInt(), 0xFF0B1020.toInt(),
                0xFFFF453A.toInt(), "sans-serif-medium", "sans-serif", "sans-serif-medium", "monospace",
            )
            GuideStyle.EDITION -> GuideTokens(
                0xFF14110E.toInt(), 0xFF1B1713.toInt(), 0xF21B1713.toInt(), 0xFFF3EBDD.toInt(), 0xD9F3EBDD.toInt(),
                0xA6F3EBDD.toInt(), 0x73F3EBDD, 0x26F3EBDD, 0x40F3EBDD, 0xFFD4A24C.toInt(), 0xFF14110E.toInt(),
                0xFFE0563B.toInt(), "serif", "serif", "sans-serif-condensed", "monospace",
            )
            GuideStyle.CONSOLE -> GuideTokens(
                0xFF050807.toInt(), 0xFF0A0F0C.toInt(), 0xF20A0F0C.toInt(), 0xFFD8F5E3.toInt(), 0xCCD8F5E3.toInt(),
                0x99D8F5E3.toInt(), 0x66D8F5E3, 0x2633FF99, 0x4033FF99, 0xFF33FF99.toInt(), 0xFF050807.toInt(),
                0xFFFF5F56.toInt(), "monospace", "monospace", "sans-serif-condensed", "monospace",
            )
        }
    }
}
