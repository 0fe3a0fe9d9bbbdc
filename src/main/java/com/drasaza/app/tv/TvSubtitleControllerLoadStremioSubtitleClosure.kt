package com.drasaza.app.tv

import com.drasaza.app.subtitle.StremioSubtitle
import com.drasaza.app.util.SubtitleCueCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspend block that fetches a Stremio addon subtitle's cues off the main thread
 * and hands them to the controller if this load is still the current one.
 */
internal class TvSubtitleControllerLoadStremioSubtitleClosure(
    private val loadToken: Int,
    private val controller: TvSubtitleController,
    private val subtitle: StremioSubtitle,
    private val previousStremioIndex: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val entries = withContext(Dispatchers.IO) {
            SubtitleCueCache.fetch(subtitle.url)
        }
        if (loadToken != controller.externalSubtitleLoadToken) return
        controller.onExternalSubtitleLoaded(subtitle, entries, previousStremioIndex)
    }
}
