package com.drasaza.app.tv

import java.util.Locale

/** Devices that need a different live-TV setup from the start. */
object IptvDeviceQuirks {
    /**
     * Devices whose decoders lose the picture on the aggressive TS flags (non-IDR keyframes,
     * access-unit detection): their channels start on the strict TS extractor, as a stalled channel
     * elsewhere ends up after a retune.
     */
    private val STRICT_TS_DEVICES = listOf(
        // manufacturer to a device or model prefix
        "amazon" to "aftm",
        "amlogic" to "",
    )

    fun startsIptvWithStrictTs(manufacturer: String, model: String, device: String): Boolean {
        val maker = manufacturer.lowercase(Locale.ROOT)
        val names = listOf(model.lowercase(Locale.ROOT), device.lowercase(Locale.ROOT))
        return STRICT_TS_DEVICES.any { (m, prefix) -> maker == m && names.any { it.startsWith(prefix) } }
    }
}
