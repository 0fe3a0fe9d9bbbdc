package com.drasaza.app.tv

/**
 * Walks the source list while a playback start fails over: the remembered source first, then the
 * following ones in list order (wrapping round), at most [maxAttempts] sources in all.
 */
class StartupFailoverCursor(
    private val rememberedOriginIndex: Int,
    private val maxAttempts: Int,
) {
    var committed = false
        private set
    var attempts = 0
        private set
    private val tried = mutableSetOf<Int>()

    /** The first source to try, counted as an attempt; null when there is no source. */
    fun beginInitial(sourceCount: Int): Int? {
        if (sourceCount <= 0) return null
        val first = rememberedOriginIndex.coerceIn(0, sourceCount - 1)
        tried.add(first)
        attempts = 1
        return first
    }

    /**
     * The next source to try: the first of [candidateIndices] (when recovery supplied them) or of
     * the untried sources after the origin that [accept] takes. Null once committed, out of
     * attempts or out of sources.
     */
    fun nextIndex(sourceCount: Int, candidateIndices: List<Int>?, accept: (Int) -> Boolean): Int? {
        if (committed || attempts >= maxAttempts || sourceCount <= 0) return null
        val order = candidateIndices?.filter { it in 0 until sourceCount }
            ?: (1 until sourceCount).map { (rememberedOriginIndex.coerceIn(0, sourceCount - 1) + it) % sourceCount }
                .filter { it !in tried }
        val next = order.firstOrNull(accept) ?: return null
        tried.add(next)
        attempts++
        return next
    }

    fun commit() {
        committed = true
    }
}
