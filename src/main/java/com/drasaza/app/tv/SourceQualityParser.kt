package com.drasaza.app.tv

/** Reads the resolution badge (4K, 1080p, 720p, 480p) from a release name. */
object SourceQualityParser {
    private val badges = listOf(
        Regex("""\b(2160p|4k|uhd)\b""", RegexOption.IGNORE_CASE) to "4K",
        Regex("""\b1080[pi]\b""", RegexOption.IGNORE_CASE) to "1080p",
        Regex("""\b720p\b""", RegexOption.IGNORE_CASE) to "720p",
        Regex("""\b480p\b""", RegexOption.IGNORE_CASE) to "480p",
    )

    @JvmStatic
    fun badge(name: String): String? = badges.firstOrNull { it.first.containsMatchIn(name) }?.second
}
