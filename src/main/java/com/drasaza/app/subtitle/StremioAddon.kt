package com.drasaza.app.subtitle

/** An installed addon: [transportUrl] is its manifest URL, [resources] what it serves, [types] the content types (empty: any). */
data class StremioAddon(
    val id: String,
    val name: String,
    val transportUrl: String,
    val version: String,
    val resources: List<String>,
    val types: List<*>,
    val enabled: Boolean,
) {
    /** The key the profile's source priority names the addon by: its transport URL (two installs of one addon differ). */
    val priorityId: String get() = transportUrl.ifEmpty { id }
}
