/*
 * Takes the reply to a subtitle catalog search sent over a Flutter method channel and passes the
 * outcome back on the activity's UI thread. A success reply is parsed before the thread switch. An
 * error or a missing handler is logged and then reported through onError with a message.
 */
package com.drasaza.app.tv

import android.util.Log
import io.flutter.plugin.common.MethodChannel

class TvSubtitleSearchDialogsRequestSubtitleCatalogSearchFromFlutterClosure(
  private val dialogs: TvSubtitleSearchDialogs,
  private val onSuccess: (List<SubtitleCatalogResult>) -> Unit,
  private val onError: (String?) -> Unit
) : MethodChannel.Result {

  override fun success(result: Any?) {
    val parsed = parseSubtitleCatalogResults(result)
    dialogs.activity.runOnUiThread {
      onSuccess(parsed)
    }
  }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    Log.e("StremioSubs", "Subtitle catalog search failed: $errorCode - $errorMessage")
    dialogs.activity.runOnUiThread {
      // Uses a generic message when Flutter sends no error text.
      onError(errorMessage ?: "Subtitle search failed.")
    }
  }

  override fun notImplemented() {
    Log.e("StremioSubs", "Subtitle catalog search is not implemented")
    dialogs.activity.runOnUiThread {
      onError("Subtitle search is unavailable.")
    }
  }

}
