package com.drasaza.app.tv

import io.flutter.plugin.common.MethodChannel

// Hands the parsed badge result to the callback, or null if the call failed or the activity is gone.
class AndroidTvTorrentPlayerActivityBindViewsRequestBadgesClosure(
    private val complete: (TvSourceBadgeResult?) -> Unit,
    private val activity: AndroidTvTorrentPlayerActivity
) : MethodChannel.Result {
    override fun success(result: Any?) {
        complete(if (!activity.isFinishing && !activity.isDestroyed) TvSourceBadgeResult.parse(result) else null)
    }

    override fun error(code: String, message: String?, details: Any?) {
        complete(null)
    }

    override fun notImplemented() {
        complete(null)
    }
}
