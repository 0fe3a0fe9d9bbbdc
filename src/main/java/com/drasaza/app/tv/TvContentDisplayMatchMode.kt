package com.drasaza.app.tv

/**
 * How content playback matches the display mode; [storageKey] is the persisted value.
 */
internal enum class TvContentDisplayMatchMode(val storageKey: String) {
    /** The default, also used for unknown stored values. */
    SYSTEM("system"),

    OFF("off"),

    /** Match frame rate only. */
    FRAME_RATE("frame_rate"),

    /** Match both frame rate and resolution. */
    FRAME_RATE_AND_RESOLUTION("frame_rate_resolution");

    /** True when a playback should request a specific frame-rate/resolution match. */
    val requestsMatching: Boolean
        get() = this == FRAME_RATE || this == FRAME_RATE_AND_RESOLUTION

    companion object {
        /** Decodes the stored pref; an unknown / missing key falls back to [SYSTEM]. */
        fun fromStorage(stored: String?): TvContentDisplayMatchMode =
            entries.firstOrNull { it.storageKey == stored } ?: SYSTEM
    }
}
