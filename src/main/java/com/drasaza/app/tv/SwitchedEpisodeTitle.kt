package com.drasaza.app.tv

/**
 * Title for a switched-to episode. A non-blank preferred title wins, then an
 * incoming title that is neither blank, the "Episode N" placeholder, nor the
 * existing title (and only when an existing title is known); otherwise a
 * non-blank fallback, and finally "Episode N".
 */
internal fun Int.resolveSwitchedEpisodeTitle(
    incomingTitle: String,
    existingTitle: String?,
    preferredTitle: String?,
    fallbackTitle: String?
): String {
    val default = "Episode $this"
    preferredTitle?.takeUnless { it.isBlank() }?.let { return it }
    val incoming = incomingTitle
        .takeUnless { it.isBlank() || it == default || existingTitle == null || it == existingTitle }
    return incoming ?: fallbackTitle?.takeUnless { it.isBlank() } ?: default
}
