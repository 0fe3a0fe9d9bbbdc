package com.drasaza.app.util

import android.content.Context
import android.content.SharedPreferences
import androidx.media3.ui.CaptionStyleCompat
import com.drasaza.app.profiles.ProfilePreferenceProjection
import org.json.JSONArray
import java.util.Locale

/**
 * The player's subtitle settings: the appearance (taken from the profile's projected
 * preferences and sent back when changed), the source priority, and the sync offset of the
 * session, remembered per subtitle identity (see [setActiveSubtitleIdentityProvider]).
 */
object SubtitleSettings {
    private const val PREFS = "drasaza_subtitle_settings"
    private const val KEY_FONT_SIZE = "subtitle_font_size"
    private const val KEY_TEXT_COLOR = "subtitle_text_color"
    private const val KEY_BACKGROUND_COLOR = "subtitle_background_color"
    private const val KEY_EDGE_TYPE = "subtitle_edge_type"
    private const val KEY_ELEVATION = "subtitle_elevation"
    private const val KEY_SOURCE_PRIORITY = "subtitle_source_priority"
    private const val OFFSET_PREFIX = "sync_offset:"
    private val APPEARANCE_KEYS = listOf(KEY_FONT_SIZE, KEY_TEXT_COLOR, KEY_BACKGROUND_COLOR, KEY_EDGE_TYPE, KEY_ELEVATION)
    private val EDGE_TYPES = mapOf(
        "none" to CaptionStyleCompat.EDGE_TYPE_NONE,
        "outline" to CaptionStyleCompat.EDGE_TYPE_OUTLINE,
        "shadow" to CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
        "raised" to CaptionStyleCompat.EDGE_TYPE_RAISED,
        "depressed" to CaptionStyleCompat.EDGE_TYPE_DEPRESSED,
    )

    // The session's offset: cues are shown this many ms later (negative: earlier).
    @Volatile
    private var syncOffsetMs = 0L
    private var identityProvider: (() -> String?)? = null

    internal fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Takes the appearance the profile holds (projected by the Flutter side) into these settings. */
    fun synchronizeProjectedAppearance(context: Context) {
        val editor = prefs(context).edit()
        for (key in APPEARANCE_KEYS) {
            val value = ProfilePreferenceProjection.getPreference(context, key) ?: continue
            if (value != org.json.JSONObject.NULL) editor.putString(key, value.toString())
        }
        editor.apply()
    }

    /** The appearance as the profile stores it ("saveSubtitleAppearance"). */
    fun profileAppearanceSnapshot(context: Context): Map<String, Any?> = mapOf(
        KEY_FONT_SIZE to getFontSizeSp(context).toDouble(),
        KEY_TEXT_COLOR to (getTextColor(context).toLong() and 0xFFFFFFFFL),
        KEY_BACKGROUND_COLOR to (getBackgroundColor(context).toLong() and 0xFFFFFFFFL),
        KEY_EDGE_TYPE to getEdgeType(context),
        KEY_ELEVATION to getElevationPaddingFraction(context).toDouble(),
        SubtitleFontManager.KEY_FONT to SubtitleFontManager.fontName(context),
    )

    private fun stored(context: Context, key: String): String? = prefs(context).getString(key, null)

    fun getFontSizeSp(context: Context): Float = stored(context, KEY_FONT_SIZE)?.toFloatOrNull() ?: 24f

    private fun store(context: Context, key: String, value: Any) = prefs(context).edit().putString(key, value.toString()).apply()

    fun setFontSizeSp(context: Context, sp: Float) = store(context, KEY_FONT_SIZE, sp)

    fun setTextColor(context: Context, color: Int) = store(context, KEY_TEXT_COLOR, color.toLong() and 0xFFFFFFFFL)

    fun setBackgroundColor(context: Context, color: Int) = store(context, KEY_BACKGROUND_COLOR, color.toLong() and 0xFFFFFFFFL)

    /** One of "none", "outline", "shadow", "raised", "depressed". */
    fun setEdgeType(context: Context, edgeType: String) = store(context, KEY_EDGE_TYPE, edgeType)

    fun setElevationPaddingFraction(context: Context, fraction: Float) = store(context, KEY_ELEVATION, fraction)

    fun getTextColor(context: Context): Int = stored(context, KEY_TEXT_COLOR)?.toLongOrNull()?.toInt() ?: 0xFFFFFFFF.toInt()

    fun getBackgroundColor(context: Context): Int = stored(context, KEY_BACKGROUND_COLOR)?.toLongOrNull()?.toInt() ?: 0x00000000

    fun getEdgeType(context: Context): String =
        stored(context, KEY_EDGE_TYPE)?.takeIf { it in EDGE_TYPES } ?: "outline"

    fun buildCaptionStyle(context: Context): CaptionStyleCompat = CaptionStyleCompat(
        getTextColor(context),
        getBackgroundColor(context),
        0x00000000,
        EDGE_TYPES.getValue(getEdgeType(context)),
        0xFF000000.toInt(),
        SubtitleFontManager.typeface(context),
    )

    /** How far above the bottom edge subtitles sit, as a fraction of the view height. */
    fun getElevationPaddingFraction(context: Context): Float =
        stored(context, KEY_ELEVATION)?.toFloatOrNull()?.coerceIn(0f, 0.5f) ?: 0.08f

    /** The profile's addon order for automatic subtitles (addon priority ids, "embedded" for the stream's own tracks). */
    fun getSubtitleSourcePriority(context: Context): List<String> {
        val raw = ProfilePreferenceProjection.getPreference(context, KEY_SOURCE_PRIORITY) as? JSONArray ?: return emptyList()
        return (0 until raw.length()).mapNotNull { raw.optString(it).takeIf(String::isNotEmpty) }
    }

    /** [provider] names the subtitle now shown; offsets set from now on are remembered under that name. */
    fun setActiveSubtitleIdentityProvider(context: Context, provider: () -> String?) {
        identityProvider = provider
    }

    fun getSyncOffsetMs(context: Context): Long = syncOffsetMs

    fun setSyncOffsetMs(context: Context, offsetMs: Long) {
        syncOffsetMs = offsetMs
        val identity = identityProvider?.invoke() ?: return
        val editor = prefs(context).edit()
        if (offsetMs == 0L) editor.remove(OFFSET_PREFIX + identity) else editor.putLong(OFFSET_PREFIX + identity, offsetMs)
        editor.apply()
    }

    /** The offset last set for the subtitle [identity]; null when none was. */
    fun recallSyncOffset(context: Context, identity: String): Long? {
        val p = prefs(context)
        return if (p.contains(OFFSET_PREFIX + identity)) p.getLong(OFFSET_PREFIX + identity, 0L) else null
    }

    /** Back to no offset for the session; what was remembered per subtitle stays. */
    fun resetSyncOffset() {
        syncOffsetMs = 0L
    }

    fun formatSyncOffset(offsetMs: Long): String =
        if (offsetMs == 0L) "0.00 s" else String.format(Locale.US, "%+.2f s", offsetMs / 1000.0)

    /** Neutral at zero; one colour for late (positive) and another for early (negative) subtitles. */
    fun getSyncOffsetColor(offsetMs: Long): Int = when {
        offsetMs > 0L -> 0xFFFFC43D.toInt()
        offsetMs < 0L -> 0xFF7BDCFF.toInt()
        else -> 0xB3FFFFFF.toInt()
    }
}
