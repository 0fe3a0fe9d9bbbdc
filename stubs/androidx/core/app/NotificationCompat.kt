// Stand-in for androidx.core's NotificationCompat (Google's repository can't be reached here): a
// builder over the framework's Notification.Builder, with the members the app calls.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

class NotificationCompat private constructor() {

    class Builder(context: Context, channelId: String) {
        /**
         * The framework constructor that takes a channel id exists only from API 26, unlike the
         * library builder, which also works on older releases.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun build(): Notification = builder.build()
    }

    companion object {
        const val CATEGORY_REMINDER = Notification.CATEGORY_REMINDER
        @Suppress("DEPRECATION")
        const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
    }
}
