package com.drasaza.app.util

import java.util.Locale

/** Language codes as they appear in preferences, track formats and addon subtitle lists. */
object LanguageMapper {
    // A preference code (ISO 639-1, or a region tag such as pt-BR) and the other codes and names
    // that tracks and addons use for the same language.
    private val variants: Map<String, List<String>> = mapOf(
        "en" to listOf("en", "eng", "english"),
        "es" to listOf("es", "spa", "spanish", "español", "espanol"),
        "fr" to listOf("fr", "fra", "fre", "french", "français", "francais"),
        "de" to listOf("de", "deu", "ger", "german", "deutsch"),
        "it" to listOf("it", "ita", "italian", "italiano"),
        "pt" to listOf("pt", "por", "portuguese", "português", "portugues"),
        "pt-br" to listOf("pt-br", "pob", "pb", "ptbr", "brazilian", "portuguese (brazil)", "português (brasil)"),
        "nl" to listOf("nl", "nld", "dut", "dutch", "nederlands"),
        "sv" to listOf("sv", "swe", "swedish", "svenska"),
        "no" to listOf("no", "nb", "nob", "nor", "norwegian", "norsk"),
        "da" to listOf("da", "dan", "danish", "dansk"),
        "fi" to listOf("fi", "fin", "finnish", "suomi"),
        "pl" to listOf("pl", "pol", "polish", "polski"),
        "cs" to listOf("cs", "ces", "cze", "czech", "čeština"),
        "hu" to listOf("hu", "hun", "hungarian", "magyar"),
        "ro" to listOf("ro", "ron", "rum", "romanian", "română"),
        "el" to listOf("el", "ell", "gre", "greek"),
        "tr" to listOf("tr", "tur", "turkish", "türkçe"),
        "ru" to listOf("ru", "rus", "russian", "русский"),
        "uk" to listOf("uk", "ukr", "ukrainian"),
        "ar" to listOf("ar", "ara", "arabic"),
        "he" to listOf("he", "heb", "iw", "hebrew"),
        "hi" to listOf("hi", "hin", "hindi"),
        "ja" to listOf("ja", "jpn", "japanese"),
        "ko" to listOf("ko", "kor", "korean"),
        "zh" to listOf("zh", "zho", "chi", "chinese"),
        "id" to listOf("id", "ind", "indonesian"),
        "vi" to listOf("vi", "vie", "vietnamese"),
        "th" to listOf("th", "tha", "thai"),
    )

    private fun key(code: String): String = code.trim().lowercase(Locale.ROOT).replace('_', '-')

    /**
     * The codes to hand ExoPlayer's preferred-language lists for [code]; empty when the code is
     * unknown (the caller then uses the raw code).
     */
    fun getLanguageVariantsForExoPlayer(code: String): List<String> {
        val k = key(code)
        // Track formats carry codes, not names: the 2- and 3-letter forms (and region tags).
        return variants[k]?.filter { it.length <= 3 || it.contains('-') }.orEmpty()
    }

    /**
     * Whether [candidate] (a track language, label or id, or an addon's language) names the
     * language [requested] asks for. A plain code also accepts its regional forms ("pt" takes
     * "pt-PT"), a regional request ("pt-BR") only its own variants.
     */
    fun matchesLanguage(requested: String, candidate: String?): Boolean {
        if (candidate.isNullOrBlank()) return false
        val want = key(requested)
        val have = key(candidate)
        if (want.isEmpty()) return false
        val names = variants[want] ?: listOf(want)
        if (have in names) return true
        if (!want.contains('-')) {
            val base = have.substringBefore('-')
            if (base != have && base in names) return true
        }
        // Labels such as "English [SDH]" or "Portuguese (Brazil) - Forced".
        val words = have.split(Regex("[^\\p{L}-]+")).filter { it.isNotEmpty() }
        return names.any { name -> name.length > 3 && (have.startsWith(name) || name in words) }
    }
}
