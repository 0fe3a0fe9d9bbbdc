/*
 * Tests sports reminders end to end. replaceAll over the method channel stores alerts and arms an
 * alarm for each future one, a fired alarm posts its notification once, and boot re-arms recent
 * alerts and drops old ones. callFromDart sets up a fresh MainActivity so its Flutter engine's
 * messenger can deliver the call. Reply records the answer, which is read as soon as the call
 * returns. A reply that comes later is therefore seen as null.
 */
package com.drasaza.app.sports

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.drasaza.app.MainActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SportsRemindersTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** What the Dart side gets back from one call. */
    private class Reply : MethodChannel.Result {
        var answer: String? = null
        override fun success(result: Any?) { answer = "success:$result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error:$errorCode" }
        override fun notImplemented() { answer = "notImplemented" }
    }

    private fun callFromDart(method: String, arguments: Any?): String? {
        // Each call sets up a new activity, and with it the channel handler.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reply = Reply()
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .callFromDart(SportsReminders.CHANNEL, method, arguments, reply)
        return reply.answer
    }

    private fun alert(id: String, fireAtMs: Long) =
        mapOf("id" to id, "title" to "Match $id", "body" to "Kick-off soon", "fireAtMs" to fireAtMs)

    @Test
    fun replaceAllArmsAlarmsAndAFiredAlarmPostsItsNotification() {
        val now = System.currentTimeMillis()
        val answer = callFromDart("replaceAll", mapOf("alerts" to listOf(alert("a", now + 60_000), alert("b", now + 120_000))))
        assertEquals("success:null", answer)
        assertEquals(2, alarms.size)

        // The earliest alarm belongs to alert "a", one minute ahead.
        val first = alarms.minByOrNull { it.triggerAtTime }!!
        val fired = shadowOf(first.operation).savedIntent
        SportsReminderReceiver().onReceive(context, fired)

        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        assertEquals("Match a", shadowOf(posted[0]).contentTitle)
        assertEquals("Kick-off soon", shadowOf(posted[0]).contentText)
        // The fired alert is dropped: a second firing posts nothing more.
        SportsReminderReceiver().onReceive(context, fired)
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun bootRearmsDueAlertsAheadAndDropsLongPastOnes() {
        val now = System.currentTimeMillis()
        // "due" is 5 min past, "stale" 20 min past and "later" an hour ahead.
        callFromDart("replaceAll", mapOf("alerts" to listOf(
            alert("due", now - 5 * 60_000), alert("stale", now - 20 * 60_000), alert("later", now + 3_600_000),
        )))
        // Past alerts are stored but not armed.
        assertEquals(listOf(now + 3_600_000), alarms.map { it.triggerAtTime })

        SportsReminderReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))

        // After boot, "due" is re-armed and "later" keeps its time, so two alarms remain.
        val times = alarms.map { it.triggerAtTime }.sorted()
        assertEquals(2, times.size)
        // The upper bound uses the current clock so time spent during the test does not break the
        // check; "due" must land between one and about two seconds ahead.
        assertTrue("due alert moved just ahead", times[0] in now + 1_000..System.currentTimeMillis() + 2_000)
        assertEquals(now + 3_600_000, times[1])
        // remove returns null because boot already dropped "stale".
        assertNull(SportsReminders.remove(context, "stale"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // cancelAll is not a method the channel handles.
        assertEquals("notImplemented", callFromDart("cancelAll", null))
    }
}
