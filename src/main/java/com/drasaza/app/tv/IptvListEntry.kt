package com.drasaza.app.tv

/** A list the channel can belong to. */
data class IptvListEntry(val id: String, val name: String, val isBuiltin: Boolean)
