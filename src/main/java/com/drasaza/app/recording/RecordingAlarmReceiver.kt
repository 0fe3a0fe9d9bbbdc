/*
 * Turns stored schedules into alarms and alarms into recordings. registerAll arms one broadcast
 * per schedule, and the fired broadcast returns to onReceive, which consumes the schedule and
 * starts LiveRecordingService with a cap that reaches the padded stop. Boot, package replacement
 * and a change in exact-alarm permission each rearm every schedule.
 */
package com.drasaza.app.recording

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.drasaza.app.tv.sanitizeRecordingName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Arms one alarm per scheduled recording (its start less the start pad) and, when one fires,
 * starts [LiveRecordingService] for that schedule until its stop time plus the end pad. Alarms
 * don't survive a reboot or an app update, so those arm them again.
 */
class RecordingAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // A start broadcast without a schedule id is ignored.
            ACTION_START -> start(context, intent.getStringExtra(EXTRA_SCHEDULE_ID) ?: return)
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> registerAll(context)
        }
    }

    companion object {
        const val ACTION_START = "com.drasaza.app.recording.action.SCHEDULED_START"
        const val EXTRA_SCHEDULE_ID = "extra_schedule_id"

        /**
         * Below Android 12, exact alarms need no permission.
         */
        fun exactAlarmsGranted(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

        /** Arms an alarm for every stored schedule and drops those that have already ended. */
        fun registerAll(context: Context) {
            val alarms = context.getSystemService(AlarmManager::class.java) ?: return
            val pads = RecordingOutputPrefs.read(context)
            val now = System.currentTimeMillis()
            val exact = exactAlarmsGranted(context)
            for (schedule in RecordingScheduleStore.all(context)) {
                // A schedule is dropped only once its padded end has passed. A schedule already in
                // progress is still armed, and its past trigger time fires at once, so after a
                // reboot it records the rest of its time.
                if (schedule.stopMs + pads.endPadMs <= now) {
                    RecordingScheduleStore.remove(context, schedule.id)
                    continue
                }
                val at = schedule.startMs - pads.startPadMs
                val operation = pendingIntent(context, schedule.id)
                // Without the exact-alarm permission, the inexact call is used, and the alarm may
                // fire late.
                if (exact) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation)
                else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation)
            }
        }

        /**
         * Uses request code 0 with per-schedule data. Rearming a schedule updates its extras and
         * replaces its existing alarm instead of adding a second one.
         */
        private fun pendingIntent(context: Context, id: String): PendingIntent {
            val intent = Intent(context, RecordingAlarmReceiver::class.java)
                .setAction(ACTION_START)
                // Distinct data per schedule, so each one keeps its own alarm.
                .setData(Uri.parse("drasaza-recording-schedule://${Uri.encode(id)}"))
                .putExtra(EXTRA_SCHEDULE_ID, id)
            return PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /**
         * The schedule is removed before the service starts, so a repeated broadcast finds
         * nothing. For example, with a start of 20:00, a stop of 21:00 and 5-minute pads, the
         * alarm fires at 19:55 and the cap is 21:05 minus now, about 70 minutes; the file stamp
         * still uses 20:00.
         */
        private fun start(context: Context, id: String) {
            val schedule = RecordingScheduleStore.get(context, id) ?: return
            RecordingScheduleStore.remove(context, id)
            val endAt = schedule.stopMs + RecordingOutputPrefs.read(context).endPadMs
            val now = System.currentTimeMillis()
            if (endAt <= now) return
            val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date(schedule.startMs))
            val name = sanitizeRecordingName(schedule.title.ifBlank { schedule.channelName })
            val intent = LiveRecordingService.buildStartIntent(
                context, schedule.id, schedule.url, "${name}_$stamp.ts", schedule.channelName, schedule.headers,
                endAt - now,
                profileId = schedule.ownerProfileId,
                resourceId = schedule.connectionResourceId,
                authorizationRevision = schedule.profileAuthorizationRevision,
                recordingsRevision = schedule.resourceAuthorizationRevision,
            )
            // From Android 8, a background start goes through startForegroundService, which the
            // service answers by entering the foreground on every start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        }
    }
}
