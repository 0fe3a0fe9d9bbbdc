/*
 * Receives the Flutter reply to a request that resolves a Stremio source into a single playable
 * URL, and routes the outcome back into the source-switch controller. Each instance holds the
 * resolution token that was current when the request went out. Every callback first compares that
 * token with the host's current token, so a reply that arrives after a newer request is dropped. A
 * usable URL goes to the controller's applier. An empty result, an error or a not-implemented
 * reply all follow the same fallback order in the companion handlers.
 */
package com.drasaza.app.tv

import android.util.Log
import io.flutter.plugin.common.MethodChannel

internal class TvSourceSwitchControllerResolveStremioSourceViaFlutterClosure(
    private val token: Int,
    private val controller: TvSourceSwitchController,
    private val source: StremioSource
) : MethodChannel.Result {

    /**
     * Stale replies are still logged with both tokens. error and notImplemented return silently
     * instead.
     */
    override fun success(result: Any?) {
        if (token != controller.host.stremioResolutionToken) {
            val currentToken = controller.host.stremioResolutionToken
            val fields = controller.host.startupSourceFields(source.index)
            startupLog("event=resolve_result ok=false reason=stale_token route=single_url token=$token currentToken=$currentToken $fields")
            return
        }
        // Anything other than a map holding a String under "url" yields null. So a list, a map
        // without the key, or a numeric url all fall into the empty-resolution branch below.
        val videoUrl = (result as? Map<*, *>)?.get("url") as? String

        if (!videoUrl.isNullOrEmpty()) {
            startupLog("event=resolve_result ok=true route=single_url ${controller.host.startupSourceFields(source.index)}")
            // Both branches run their follow-up through runOnUiThread, whichever thread delivered
            // the reply.
            controller.activity.runOnUiThread {
                switchToResolvedSource(controller, videoUrl, source)
            }
        } else {
            startupLog("event=resolve_result ok=false reason=empty_resolution route=single_url ${controller.host.startupSourceFields(source.index)}", warning = true)
            Log.e("AndroidTvPlayer", "resolveStremioSource - null URL returned")
            controller.activity.runOnUiThread {
                handleEmptyResolve(controller, source)
            }
        }
    }

    override fun error(code: String, message: String?, details: Any?) {
        if (token != controller.host.stremioResolutionToken) {
            return
        }
        Log.e("AndroidTvPlayer", "resolveStremioSource - error: $code - $message")
        controller.activity.runOnUiThread {
            handleError(controller, code, source)
        }
    }

    override fun notImplemented() {
        if (token != controller.host.stremioResolutionToken) {
            return
        }
        Log.e("AndroidTvPlayer", "resolveStremioSource - not implemented")
        controller.activity.runOnUiThread {
            handleNotImplemented(controller, source)
        }
    }

    companion object {
        private fun handleEmptyResolve(controller: TvSourceSwitchController, source: StremioSource) {
            // A true return from failManualSourceCandidate ends handling here. Otherwise
            // failStartupResolution gets the source index, and the pill appears only when that
            // also returns false. The other two handlers follow the same order with their own
            // reason string and pill text.
            if (controller.host.failManualSourceCandidate("empty-resolve")) {
                return
            }
            if (!controller.host.failStartupResolution(source.index, "empty-resolve")) {
                controller.host.showStatusPillTransient("Couldn't switch — failed to resolve source")
            }
        }

        private fun handleNotImplemented(controller: TvSourceSwitchController, source: StremioSource) {
            if (controller.host.failManualSourceCandidate("resolve-not-implemented")) {
                return
            }
            if (!controller.host.failStartupResolution(source.index, "resolve-not-implemented")) {
                controller.host.showStatusPillTransient("Couldn't switch source")
            }
        }

        private fun handleError(controller: TvSourceSwitchController, detail: String, source: StremioSource) {
            if (controller.host.failManualSourceCandidate("resolve:$detail")) {
                return
            }
            if (!controller.host.failStartupResolution(source.index, "resolve:$detail")) {
                controller.host.showStatusPillTransient("Couldn't switch — source resolution failed")
            }
        }

        private fun switchToResolvedSource(controller: TvSourceSwitchController, videoUrl: String, source: StremioSource) {
            controller.applier.switchToStremioSource(videoUrl, source.index)
        }
    }
}
