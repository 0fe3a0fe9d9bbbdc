package com.drasaza.app.tv

data class ShuffleEpisode(val season: Int, val episode: Int)

/** Random episode picks over a whole show that repeat no episode until every candidate was played. */
class ShowShuffle {
    private val played = mutableSetOf<ShuffleEpisode>()

    /** Picks a candidate other than [current] and the [attempted] ones; null when none is left. */
    fun pick(candidates: List<ShuffleEpisode>, current: ShuffleEpisode?, attempted: Set<ShuffleEpisode>): ShuffleEpisode? {
        val open = candidates.distinct().filter { it != current && it !in attempted }
        if (open.isEmpty()) return null
        // Once every open candidate was played, a new round begins.
        if (open.all { it in played }) played.removeAll(open.toSet())
        return open.filter { it !in played }.random().also { played.add(it) }
    }

    fun clear() = played.clear()
}
