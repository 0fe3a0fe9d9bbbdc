/*
 * Startup watchdog posted on the progress handler. It does nothing once the failover generation
 * has changed or the cursor is gone or committed. Otherwise it re-posts itself every three seconds
 * while the extension check allows, then fails the candidate with "timeout".
 */
package com.drasaza.app.tv

internal class TvStartupGateControllerArmStartupCandidateTimeoutClosure(
    private val generation: Int,
    private val controller: TvStartupGateController
) : Runnable {
    override fun run() {
        if (generation != controller.startupFailoverGeneration) return
        val cursor = controller.startupFailoverCursor ?: return
        if (cursor.committed) return
        if (controller.startupWatchdogShouldExtend(controller.startupCandidateStartedElapsedMs)) {
            startupLog("event=watchdog_extend generation=$generation elapsedMs=${controller.startupCandidateElapsedMs()} pikpak=${controller.currentPlaybackItemIsPikPak()}")
            controller.host.progressHandler.postDelayed(this, 3_000L)
        } else {
            controller.failStartupCandidate("timeout")
        }
    }
}
