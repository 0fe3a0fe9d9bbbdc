package com.drasaza.app.tv

/**
 * Result of a `{configured, badges}` map. Strict validation: `configured` must be a
 * Boolean and, if `badges` is present, it has to be a LIST of maps (`List<Map>`), not a scalar
 * nor a list with non-map entries. Anything that does not match returns NULL.
 */
data class TvSourceBadgeResult(
    val configured: Boolean,
    val badges: List<Map<*, *>>?,
) {
    companion object {
        fun parse(value: Any?): TvSourceBadgeResult? {
            val map = value as? Map<*, *> ?: return null
            val configured = map["configured"] as? Boolean ?: return null
            val raw = map["badges"]
            // It has to be a list, and EACH entry a map — not just any list.
            val typed = if (raw == null) {
                null
            } else {
                val list = raw as? List<*> ?: return null
                if (!list.all { it is Map<*, *> }) return null
                list.filterIsInstance<Map<*, *>>()
            }
            return TvSourceBadgeResult(configured, typed)
        }
    }
}
