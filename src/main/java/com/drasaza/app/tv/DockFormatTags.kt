package com.drasaza.app.tv

/**
 * Quality chips read from a release name: resolution, dynamic range, audio, then source and codec.
 * A tag is matched as a whole token (digits may follow, as in "DDP5.1"), so "DV" does not match
 * inside "DVD".
 */
object DockFormatTags {
    /** [short] is the chip text ("4K"), [long] the full name ("Ultra HD"). */
    data class Tag(val short: String, val long: String)

    private class Rule(val tag: Tag, pattern: String, val group: String) {
        val regex = Regex("(?<![A-Za-z0-9])(?:$pattern)(?![A-Za-z])", RegexOption.IGNORE_CASE)
    }

    private val rules = listOf(
        Rule(Tag("4K", "Ultra HD"), "2160p|4k|uhd", "res"),
        Rule(Tag("1080p", "Full HD"), "1080[pi]", "res"),
        Rule(Tag("720p", "HD"), "720p", "res"),
        Rule(Tag("DV", "Dolby Vision"), "dv|dovi|dolby[ .]?vision", "dr"),
        Rule(Tag("HDR10+", "HDR10+"), "hdr10\\+|hdr10plus", "dr"),
        Rule(Tag("HDR", "HDR10"), "hdr10|hdr", "dr"),
        Rule(Tag("ATMOS", "Dolby Atmos"), "atmos", "audio"),
        Rule(Tag("TRUEHD", "Dolby TrueHD"), "truehd", "audio"),
        Rule(Tag("DTS-X", "DTS:X"), "dts[-:. ]?x", "audio"),
        Rule(Tag("DTS-HD", "DTS-HD Master Audio"), "dts[-. ]?hd([-. ]?ma)?", "audio"),
        Rule(Tag("DD+", "Dolby Digital Plus"), "ddp|dd\\+|e-?ac-?3", "audio"),
        Rule(Tag("REMUX", "Remux"), "remux", "source"),
        Rule(Tag("IMAX", "IMAX"), "imax", "source"),
        Rule(Tag("HEVC", "H.265"), "hevc|[xh][ .]?265", "codec"),
        Rule(Tag("AV1", "AV1"), "av1", "codec"),
    )

    /** Tags found in [name], one per group, except that Dolby Vision may sit with one HDR tag. */
    fun detect(name: String): List<Tag> {
        val found = ArrayList<Tag>()
        val taken = HashMap<String, Int>()
        for (rule in rules) {
            val limit = if (rule.group == "dr" && found.any { it.short == "DV" }) 2 else 1
            if ((taken[rule.group] ?: 0) >= limit || !rule.regex.containsMatchIn(name)) continue
            taken[rule.group] = (taken[rule.group] ?: 0) + 1
            found.add(rule.tag)
        }
        return found
    }
}

private val ONES = listOf(
    "Zero", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten", "Eleven",
    "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen",
)
private val TENS = listOf("", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety")

/** [n] in English words ("Twenty-One") for 0 to 99; other numbers stay in digits. */
fun spellNumber(n: Int?): String = when {
    n == null -> ""
    n in 0..19 -> ONES[n]
    n in 20..99 -> TENS[n / 10] + if (n % 10 == 0) "" else "-" + ONES[n % 10]
    else -> n.toString()
}
