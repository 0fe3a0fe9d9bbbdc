/*
 * Wraps one of nine static handler calls as an IptvZapFailureCallback, so the call can be stored
 * and run later with no arguments. The constructor fixes both arguments and the selector. invoke
 * picks the handler, casts the two arguments to the types that handler expects, and returns its
 * result. A mismatched pairing only fails, with a ClassCastException, when invoke runs.
 */
package com.drasaza.app.tv

import android.content.Context
import callbacks.IptvZapFailureCallback
import com.drasaza.app.subtitle.StremioSubtitle
import kotlin.jvm.internal.r_2

// Deferred no-arg action: [n] selects the static handler that receives [primary] and [secondary].
class DispatchSupplier(
    val primary: Any,
    val secondary: Any,
    val n: Int
) : IptvZapFailureCallback {
    /**
     * Any n outside 0..7, including a negative one, falls to the else branch, which treats primary
     * as a Context and secondary as a Runnable.
     */
    override fun invoke(): Any? = when (n) {
        // Cases 0 and 4 both take a String secondary, so the same pair can reach different
        // handlers depending only on n.
        0 -> AndroidTvTorrentPlayerActivity.onStringRowAction(
            primary as AndroidTvTorrentPlayerActivity, secondary as String
        )
        1 -> AndroidTvTorrentPlayerActivity.onStremioSourceRowAction(
            primary as AndroidTvTorrentPlayerActivity, secondary as StremioSource
        )
        2 -> PlaylistAdapter.onGuideEpisodeAction(primary as PlaylistAdapter, secondary as GuideEpisode)
        3 -> SpeechFeatureTap.onFeatureTapAction(primary as SpeechFeatureTap, secondary as r_2)
        4 -> TvSourceBrowserController
            .onSourceRowAction(primary as TvSourceBrowserController, secondary as String)
        5 -> TvSubtitleSourcesController.onRetryAddon(primary as TvSubtitleSourcesController, secondary as String)
        6 -> TvSubtitleSourcesController
            .onStremioSubtitleChosen(primary as TvSubtitleSourcesController, secondary as StremioSubtitle)
        7 -> TvSubtitleSourcesController
            .onSearchResultPicked(primary as TvSubtitleSourcesController, secondary as SubtitleCatalogResult)
        else -> UnifiedMenuSections.onContextRowAction(primary as Context, secondary as Runnable)
    }
}
