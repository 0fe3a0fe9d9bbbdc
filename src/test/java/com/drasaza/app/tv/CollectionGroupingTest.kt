/*
 * Opens a 300-file collection with random years and sizes and checks computeMovieGroups. Every
 * index must land in Main or Extras. Main must be ordered by year, then larger size first, and
 * Extras by ascending size, each below 40% of the largest file. Seed 7 makes the list the same on
 * every run.
 */
package com.drasaza.app.tv

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A movie collection's files split into Main and Extras, each in its order, however long the list. */
@RunWith(RobolectricTestRunner::class)
class CollectionGroupingTest {
    @Test
    fun longCollectionSplitsAndSortsWithoutThrowing() {
        val random = java.util.Random(7)
        val items = (0 until 300).map { index ->
            val year = if (random.nextInt(4) == 0) "" else " (${1950 + random.nextInt(70)})"
            // One item in ten has no size; the others get 1 to 10,000 bytes.
            val size = if (random.nextInt(10) == 0) null else 1L + random.nextInt(10_000)
            mapOf("id" to "f$index", "title" to "Film $index$year", "url" to "", "index" to index, "sizeBytes" to size)
        }
        val player = DartSide().also { it.start() }.openPlayer(mapOf("contentType" to "collection", "items" to items)).get()
        val parsed = player.payload.items

        val groups = player.playlistController.computeMovieGroups(parsed).groups
        val main = groups.first { it.name == "Main" }.fileIndices
        val extras = groups.first { it.name == "Extras" }.fileIndices
        assertEquals(parsed.indices.toSet(), (main + extras).toSet())

        // Titles without a year sort last, and a missing size counts as −1, so it sorts after
        // sized files of the same year.
        fun year(i: Int) = Regex("\\b(19|20)\\d{2}\\b").find(parsed[i].title)?.value?.toInt() ?: Int.MAX_VALUE
        fun size(i: Int) = parsed[i].sizeBytes ?: -1L
        assertEquals(main.sortedWith(compareBy({ year(it) }, { -size(it) })).map { year(it) to size(it) }, main.map { year(it) to size(it) })
        assertEquals(extras.map { size(it) }.sorted(), extras.map { size(it) })
        val largest = parsed.maxOf { size(it.index) }
        // With a largest file of 10,000 bytes, every extra must be 1 to 3,999 bytes.
        extras.forEach { assert(size(it) in 1 until (largest * 0.4).toLong()) }
    }
}
