package com.drasaza.app.tv

import androidx.media3.datasource.HttpDataSource

// Matches values that are HTTP invalid-response-code exceptions.
object AndroidTvTorrentPlayerActivityPlaybackListenerOnPlayerErrorInlinedFilterIsInstanceClosure : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is HttpDataSource.InvalidResponseCodeException
    }
}
