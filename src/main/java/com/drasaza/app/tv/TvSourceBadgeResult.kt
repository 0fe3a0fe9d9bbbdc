package com.drasaza.app.tv

/**
 * Resultado de un mapa `{configured, badges}`. Validación estricta: `configured` debe ser
 * Boolean y, si aparece `badges`, tiene que ser una LISTA de mapas (`List<Map>`), no un escalar
 * ni una lista con entradas no-mapa. Todo lo que no matchee devuelve NULL.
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
            // Tiene que ser una lista, y CADA entrada un mapa — no solo cualquier lista.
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
