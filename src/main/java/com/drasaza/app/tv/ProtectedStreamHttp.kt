package com.drasaza.app.tv

/** Smallest version for the build of this branch: the types-3 helper writes the whole object. */
object ProtectedStreamHttp {
    /** HTTP headers of a Flutter item: a map of names to values; anything else gives none. */
    fun headers(value: Any?): Map<String, String> =
        (value as? Map<*, *>)?.entries?.mapNotNull { (k, v) -> if (k is String && v != null) k to v.toString() else null }?.toMap()
            ?: emptyMap()
}
