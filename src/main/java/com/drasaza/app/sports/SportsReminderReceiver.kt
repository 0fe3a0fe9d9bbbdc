package com.drasaza.app.sports

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.drasaza.app.R

/**
 * Fires when an armed reminder comes due: removes the alert from the stored
 * list kept by [SportsReminders] and posts its notification. Also re-arms the
 * stored reminders after a reboot, an app update or a change of the
 * exact-alarm permission.
 */
class SportsReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            SportsReminders.ACTION_FIRE -> {
                val id = intent.getStringExtra(SportsReminders.EXTRA_ID) ?: return
                // Removed before posting, so the alert leaves the store even if posting is skipped
                // below. A null result means it already fired or was replaced, and nothing is
                // posted.
                val alert = SportsReminders.remove(context, id) ?: return
                post(context, alert)
            }

            // Alarms don't survive a reboot or an app update, so the stored
            // reminders are armed again here.
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED ->
                SportsReminders.rearm(context)
        }
    }

    private fun post(context: Context, alert: SportsReminders.Alert) {
        val manager = NotificationManagerCompat.from(context)
        // With notifications off the alert is dropped unseen, since it was already removed above.
        if (!manager.areNotificationsEnabled()) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)?.let { notificationManager ->
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Match reminders",
                    NotificationManager.IMPORTANCE_HIGH,
                )
                channel.description = "Heads up before a followed match starts"
                // This runs on every post. Creating a channel that already exists keeps the
                // settings the user changed, and the channel must exist before notify on Android O
                // and later.
                notificationManager.createNotificationChannel(channel)
            }
        }

        // This may be null, which leaves the notification without a tap action.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val contentIntent = open?.let {
            PendingIntent.getActivity(
                context,
                alert.id.hashCode(),
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(alert.title)
            .setContentText(alert.body)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .also { if (contentIntent != null) it.setContentIntent(contentIntent) }
            .build()

        try {
            // Tag plus id hash means posting the same alert again replaces its notification. Two
            // ids with equal hashes replace each other.
            manager.notify(NOTIFICATION_TAG, alert.id.hashCode(), notification)
        } catch (_: SecurityException) {
            // Posting notifications was denied since the alert was armed.
        }
    }

    private companion object {
        const val CHANNEL_ID = "sports_reminders"
        const val NOTIFICATION_TAG = "sports_reminder"
    }
}
