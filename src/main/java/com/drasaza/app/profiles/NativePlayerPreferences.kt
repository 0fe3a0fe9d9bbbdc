package com.drasaza.app.profiles

import android.content.Context

/** The player settings of the active profile, as Flutter projects them into native preferences. */
class NativePlayerPreferences(private val context: Context) {
    fun getString(key: String, defaultValue: String?): String? =
        ProfilePreferenceProjection.getString(context, key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        ProfilePreferenceProjection.getBoolean(context, key, defaultValue)
}
