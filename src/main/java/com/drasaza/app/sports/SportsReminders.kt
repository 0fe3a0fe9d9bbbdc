package com.drasaza.app.sports

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores the sports reminders sent from Flutter and arms a one-shot
 * [AlarmManager] alarm for each, so [SportsReminderReceiver] can post them
 * even when the app isn't running.
 */
object SportsReminders {

    const val CHANNEL = "com.drasaza.app/sports_reminders"

    private const val PREFS = "drasaza_sports_reminders"
    private const val KEY_ALERTS = "alerts"

    const val ACTION_FIRE = "com.drasaza.app.SPORTS_REMINDER"
    const val EXTRA_ID = "id"

    /** How long past its fire time an alert is still kept on [rearm]. */
    private const val LEAD_MS = 15 * 60 * 1000L

    data class Alert(
        val id: String,
        val title: String,
        val body: String,
        val fireAtMs: Long,
    )

    fun register(context: Context, messenger: BinaryMessenger) {
        val appContext = context.applicationContext
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "replaceAll" -> {
                    // Entries without a string id or a numeric fireAtMs are dropped. A missing
                    // list clears every reminder.
                    val alerts =
                        (call.argument<List<Map<String, Any?>>>("alerts") ?: emptyList())
                            .mapNotNull { parse(it) }
                    replaceAll(appContext, alerts)
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }
    }

    /**
     * Cancels the alarms of the stored alerts, then stores and arms the new
     * ones.
     */
    fun replaceAll(context: Context, alerts: List<Alert>) {
        // Without an AlarmManager nothing is cancelled or stored.
        val alarmManager =
            context.getSystemService(AlarmManager::class.java) ?: return
        // A freshly built intent for the same id matches the armed one, so it cancels it. This
        // runs before save, while the old list is still stored.
        for (stale in load(context)) alarmManager.cancel(pendingIntent(context, stale.id))
        save(context, alerts)
        arm(context, alerts)
    }

    /**
     * Arms the stored alerts again, dropping those more than [LEAD_MS] past
     * their fire time.
     */
    fun rearm(context: Context) {
        val now = System.currentTimeMillis()
        // For example, an alert due at 10:00 is kept at 10:14 and fires two seconds later. At
        // 10:16 it is dropped for good.
        val alive = load(context).filter { it.fireAtMs + LEAD_MS > now }
        // An alert that is already due is moved a moment into the future so
        // it still fires once.
        val rolled = alive.map { alert ->
            if (alert.fireAtMs <= now) {
                // Without the shift, arm would skip it, since arm only arms future times.
                alert.copy(fireAtMs = now + 2_000L)
            } else {
                alert
            }
        }
        // Storing the shifted times keeps the store matching the armed alarms and purges the
        // dropped alerts.
        save(context, rolled)
        arm(context, rolled)
    }

    /**
     * Removes a fired reminder so a later [rearm] does not resurrect it.
     * Returns the alert so the caller can post its notification.
     */
    fun remove(context: Context, id: String): Alert? {
        val current = load(context)
        val match = current.firstOrNull { it.id == id }
        save(context, current.filter { it.id != id })
        return match
    }

    private fun arm(context: Context, alerts: List<Alert>) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val now = System.currentTimeMillis()
        for (alert in alerts) {
            // Past alerts stay stored but unarmed. A later rearm within LEAD_MS still fires them.
            if (alert.fireAtMs <= now) continue
            val intent = pendingIntent(context, alert.id)
            // Without the exact-alarm permission fall back to an inexact alarm.
            val canExact =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
            if (canExact) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    alert.fireAtMs,
                    intent,
                )
            } else {
                // This may fire later than fireAtMs.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    alert.fireAtMs,
                    intent,
                )
            }
        }
    }

    private fun pendingIntent(context: Context, id: String): PendingIntent {
        val intent = Intent(context, SportsReminderReceiver::class.java)
            .setAction(ACTION_FIRE)
            // Distinct data per reminder, or every one of them would satisfy
            // filterEquals against the first and the rest would never fire.
            .setData(Uri.parse("drasaza-sports-reminder://${Uri.encode(id)}"))
            .putExtra(EXTRA_ID, id)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request code 0 is shared, so reminders differ only by their data URI.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching intent.
        return PendingIntent.getBroadcast(context, 0, intent, flags)
    }

    private fun save(context: Context, alerts: List<Alert>) {
        val array = JSONArray()
        for (alert in alerts) {
            array.put(
                JSONObject()
                    .put("id", alert.id)
                    .put("title", alert.title)
                    .put("body", alert.body)
                    .put("fireAtMs", alert.fireAtMs)
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ALERTS, array.toString())
            .apply()
    }

    private fun load(context: Context): List<Alert> {
        val raw =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ALERTS, null)
                ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    // Items without an id are skipped. A missing fireAtMs reads as 0, which arm
                    // skips and rearm drops.
                    val id = item.optString("id").takeIf { it.isNotEmpty() } ?: continue
                    add(
                        Alert(
                            id = id,
                            title = item.optString("title"),
                            body = item.optString("body"),
                            fireAtMs = item.optLong("fireAtMs"),
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // Unparsable JSON reads as no reminders, and the next save overwrites it.
            emptyList()
        }
    }

    private fun parse(map: Map<String, Any?>): Alert? {
        val id = map["id"] as? String ?: return null
        // Number accepts both Int and Long, whichever the channel delivers.
        val fireAtMs = (map["fireAtMs"] as? Number)?.toLong() ?: return null
        return Alert(
            id = id,
            title = map["title"] as? String ?: "",
            body = map["body"] as? String ?: "",
            fireAtMs = fireAtMs,
        )
    }

}
