package com.drasaza.app.subtitle

import android.util.Log
import kotlinx.coroutines.CoroutineScope

// Loads subtitles from a single addon; a failing addon is logged and contributes an empty list.
internal class StremioSubtitleServiceFetchSubtitlesResultsClosure(
    private val service: StremioSubtitleService,
    private val addon: StremioAddon,
    private val type: String,
    private val imdbId: String
) : suspend (CoroutineScope) -> List<Any?> {

    override suspend fun invoke(scope: CoroutineScope): List<Any?> = try {
        service.fetchSubtitlesForAddon(addon, type, imdbId, null, null)
    } catch (e: Exception) {
        Log.e("StremioSubtitleService", "${addon.name} error: ${e.message}")
        emptyList()
    }
}
