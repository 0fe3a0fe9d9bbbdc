/*
 * Network callback that reports connectivity changes to the live-recovery logic, posting each
 * change to the UI thread: onAvailable clears the offline flag, and onLost sets it.
 */
package com.drasaza.app.tv

import android.net.ConnectivityManager
import android.net.Network

class TvMediaPipelineControllerSetupPlayerCallbackClosure(
    private val controller: TvMediaPipelineController,
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        controller.activity.runOnUiThread {
            controller.host.iptvTuneController.iptvLiveRecovery.setOffline(false)
        }
    }

    override fun onLost(network: Network) {
        controller.activity.runOnUiThread {
            controller.host.iptvTuneController.iptvLiveRecovery.setOffline(true)
        }
    }
}
