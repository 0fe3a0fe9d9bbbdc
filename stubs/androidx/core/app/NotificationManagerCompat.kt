// Stand-in for androidx.core's NotificationManagerCompat (Google's repository can't be reached
// here): the framework's NotificationManager behind the members the app calls.
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(private val manager: NotificationManager) {

    fun areNotificationsEnabled(): Boolean = manager.areNotificationsEnabled()

    fun notify(tag: String?, id: Int, notification: Notification) = manager.notify(tag, id, notification)

    companion object {
        @JvmStatic
        fun from(context: Context) =
            NotificationManagerCompat(context.getSystemService(NotificationManager::class.java))
    }
}
