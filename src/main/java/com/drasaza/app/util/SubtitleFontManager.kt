package com.drasaza.app.util

import android.content.Context
import android.graphics.Typeface
import com.drasaza.app.profiles.ProfilePreferenceProjection

/** The subtitle font the profile chose: a system family name ("sans-serif", "serif", "monospace", ...). */
object SubtitleFontManager {
    internal const val KEY_FONT = "subtitle_font"

    /** Takes the profile's projected font choice into the player's subtitle settings. */
    fun synchronizeProjectedFont(context: Context) {
        val font = ProfilePreferenceProjection.getPreference(context, KEY_FONT) as? String ?: return
        SubtitleSettings.prefs(context).edit().putString(KEY_FONT, font).apply()
    }

    internal fun fontName(context: Context): String = SubtitleSettings.prefs(context).getString(KEY_FONT, null) ?: "default"

    internal fun typeface(context: Context): Typeface {
        val name = fontName(context)
        return if (name == "default") Typeface.DEFAULT else Typeface.create(name, Typeface.NORMAL)
    }
}
