package com.drasaza.app.profiles

import android.content.Context
import org.json.JSONObject

/**
 * The native side's view of the profile preferences that the Flutter side projects into
 * SharedPreferences [PREFS]: device-wide strings under `device.<key>`, and once the profiles
 * are committed, [KEY_PROFILES] = `{activeProfileId, profiles: {id: {authorizationRevision,
 * prefs: {key: value}, startAllowed: {scope: Boolean}}}, resources: {id: revision}}`, which
 * authorises background jobs.
 */
object ProfilePreferenceProjection {
    const val PREFS = "drasaza_profile_projection"
    const val KEY_PROFILES = "profiles_v1"
    private const val LEGACY_PROFILE_ID = "legacy-admin-v1"

    data class JobContext(val profileId: String, val authorizationRevision: Long)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun profiles(context: Context): JSONObject? =
        prefs(context).getString(KEY_PROFILES, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun getDeviceString(context: Context, key: String): String? = prefs(context).getString("device.$key", null)

    /** Whether the profiles have been projected; before that the app runs as the legacy single profile. */
    fun isCommitted(context: Context): Boolean = profiles(context) != null

    fun activeJobContext(context: Context): JobContext {
        val projection = profiles(context) ?: return JobContext(LEGACY_PROFILE_ID, 1L)
        val id = projection.optString("activeProfileId", LEGACY_PROFILE_ID)
        val revision = projection.optJSONObject("profiles")?.optJSONObject(id)?.optLong("authorizationRevision", 1L) ?: 1L
        return JobContext(id, revision)
    }

    /** A preference of the active profile. */
    fun getBoolean(context: Context, key: String, default: Boolean): Boolean {
        val projection = profiles(context) ?: return default
        val id = projection.optString("activeProfileId", LEGACY_PROFILE_ID)
        return projection.optJSONObject("profiles")?.optJSONObject(id)?.optJSONObject("prefs")
            ?.optBoolean(key, default) ?: default
    }

    /**
     * Whether a job authorised for [profileId] at [authorizationRevision] (and for the connection
     * [resourceId] at [resourceRevision]) is still authorised; with [requireStartAllowed], the
     * profile must also be allowed to start jobs of [scope].
     */
    fun jobAuthorizationValid(
        context: Context,
        profileId: String,
        authorizationRevision: Long,
        scope: String,
        resourceId: String?,
        resourceRevision: Long?,
        requireStartAllowed: Boolean,
    ): Boolean {
        val projection = profiles(context) ?: return true
        val profile = projection.optJSONObject("profiles")?.optJSONObject(profileId) ?: return false
        if (profile.optLong("authorizationRevision", 1L) != authorizationRevision) return false
        if (resourceId != null) {
            val resources = projection.optJSONObject("resources") ?: return false
            if (!resources.has(resourceId)) return false
            if (resourceRevision != null && resources.optLong(resourceId) != resourceRevision) return false
        }
        return !requireStartAllowed || profile.optJSONObject("startAllowed")?.optBoolean(scope, true) != false
    }

    /** A preference of the active profile as projected (number, string, boolean or JSON array); null when absent. */
    fun getPreference(context: Context, key: String): Any? {
        val projection = profiles(context) ?: return null
        val id = projection.optString("activeProfileId", LEGACY_PROFILE_ID)
        return projection.optJSONObject("profiles")?.optJSONObject(id)?.optJSONObject("prefs")?.opt(key)
    }
}
