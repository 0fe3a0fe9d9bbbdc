/*
 * Holds a title's intro and outro segments. segmentAt finds the segment covering a playback
 * position, checking intros before outros.
 */
package com.drasaza.app.tv

data class TvSkipSegments(
    val intros: List<TvSkipSegment> = emptyList(),
    val outros: List<TvSkipSegment> = emptyList()
) {
    fun segmentAt(positionMs: Long): TvSkipSegment? =
        intros.firstOrNull { it.contains(positionMs) } ?: outros.firstOrNull { it.contains(positionMs) }

    companion object {
        val EMPTY = TvSkipSegments()
    }
}
