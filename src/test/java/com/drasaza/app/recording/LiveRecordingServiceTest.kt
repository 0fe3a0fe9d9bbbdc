/*
 * Tests the live recording service under Robolectric against a local socket server that streams a
 * counting byte pattern, then checks the saved file, the task row in RecordingTaskStore and the
 * live map in RecordingRegistry. Each test starts the service with intents from startIntent, or
 * with the one the alarm receiver started, and polls with waitUntil while idling the main looper.
 * It then stops the service with a STOP intent or lets a time cap pass. recordIntoAFolder runs
 * before every test so the device-wide recording preference names a folder with room, and the
 * server closes after every test. Byte i of the stream is always i mod 256, so any saved prefix
 * can be checked without knowing how many bytes arrived.
 */
package com.drasaza.app.recording

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.format.Formatter
import com.drasaza.app.profiles.ProfilePreferenceProjection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LiveRecordingServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val outputDir = File(context.filesDir, "recordings")
    /**
     * JUnit makes a new instance for each test, so every test gets its own server on a fresh port;
     * closeServer shuts it.
     */
    private val server = StreamServer()

    /** An endless stream of bytes 0, 1, 2, ... (mod 256) on this machine; keeps the request lines it got. */
    private class StreamServer : AutoCloseable {
        // Port 0 lets the system pick a free port; binding to loopback keeps the server reachable
        // only from this machine.
        private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // The server ignores the path and serves the same stream to any request, so a test can
        // change the path (7.ts to 8.ts) just to get a different URL.
        val url = "http://127.0.0.1:${socket.localPort}/live/user/pass/7.ts"
        // Server threads append while the test thread reads, hence a copy-on-write list.
        val requests = CopyOnWriteArrayList<String>()

        init {
            // accept() throws once close() shuts the socket; runCatching turns that into null,
            // which ends the loop. Each client gets its own daemon thread because a response never
            // ends until the client leaves.
            thread(isDaemon = true) {
                while (true) {
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { serve(client) }
                }
            }
        }

        private fun serve(client: Socket) = client.use {
            val reader = it.getInputStream().bufferedReader()
            // Reads the request head up to its blank line, or to end of input, and keeps every
            // line, so tests can look for "X-Token: abc" and count lines starting with "GET ".
            requests += generateSequence { reader.readLine()?.takeIf(String::isNotEmpty) }.toList()
            val out = it.getOutputStream()
            // The response has no Content-Length and sets Connection: close, so the body runs for
            // as long as the socket stays open.
            out.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n".toByteArray())
            var next = 0
            // Writes 188-byte chunks every 2 ms until a write throws because the client went away.
            // next carries across chunks, so the second chunk starts at 188 and the third at 376 %
            // 256 = 120.
            runCatching {
                while (true) {
                    out.write(ByteArray(188) { (next++ % 256).toByte() })
                    out.flush()
                    Thread.sleep(2)
                }
            }
        }

        // Closing the socket also stops the accept loop.
        override fun close() = socket.close()
    }

    @Before
    fun recordIntoAFolder() {
        outputDir.mkdirs()
        // Reports 100,000 free and available blocks for the folder, so the service finds room to
        // record.
        ShadowStatFs.registerStats(outputDir, 100_000, 100_000, 100_000)
        // startPadMinutes 5 is what the schedule test reads back from its alarm time. commit()
        // writes at once, so the service sees the value as soon as it starts.
        context.getSharedPreferences(ProfilePreferenceProjection.PREFS, Context.MODE_PRIVATE).edit()
            .putString("device.recording_output_v1", """{"directoryPath":"$outputDir","startPadMinutes":5}""")
            .commit()
    }

    @After
    fun closeServer() = server.close()

    /**
     * Tries up to 500 times with 20 ms of real sleep between tries, about 10 s in all. The copy
     * runs on other threads in real time, while main-looper work runs only when the looper is
     * idled here.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting until $what")
    }

    /**
     * Every task started here shares the file name news.ts and the name News. The X-Token header
     * lets tests see that headers reach the server.
     */
    private fun startIntent(taskId: String, url: String) = LiveRecordingService.buildStartIntent(
        context, taskId, url, "news.ts", "News", hashMapOf("X-Token" to "abc"), 60_000L,
        profileId = "legacy-admin-v1", resourceId = null, authorizationRevision = 1L, recordingsRevision = null,
    )

    /**
     * The action and extra key are written out as strings; they must equal the ones the service
     * reads, or the stop does nothing.
     */
    private fun stopIntent(taskId: String) = Intent(context, LiveRecordingService::class.java)
        .setAction("com.drasaza.app.recording.action.STOP").putExtra("extra_task_id", taskId)

    /**
     * Returns 0 both before a task registers and after it has left the registry.
     */
    private fun liveBytes(taskId: String) = RecordingRegistry.live[taskId]?.bytes ?: 0L

    /** Once the service stopped, the saved file holds exactly the bytes the server sent first, and the row counts them. */
    private fun assertDoneWithTheStream(service: ServiceController<LiveRecordingService>, taskId: String) {
        waitUntil("the service stops") { shadowOf(service.get()).isStoppedBySelf }
        // The row must say done, the file must be non-empty and match the row's byte count, and
        // every byte must follow the pattern. That proves the file is the stream's prefix with
        // nothing dropped, doubled or reordered.
        val row = RecordingTaskStore.get(context, taskId)!!
        assertEquals("done", row.status)
        val saved = File(Uri.parse(row.uri).path!!).readBytes()
        assertTrue(saved.isNotEmpty())
        assertEquals(saved.size.toLong(), row.bytes)
        assertTrue(saved.withIndex().all { (i, b) -> b == (i % 256).toByte() })
        assertFalse(RecordingRegistry.live.containsKey(taskId))
    }

    @Test
    fun recordNowCopiesTheStreamUntilStoppedAndOnlyOncePerUrl() {
        val service = Robolectric.buildService(LiveRecordingService::class.java, startIntent("rec-a", server.url)).create().startCommand(0, 1)
        // 4,000 bytes is more than 21 of the server's 188-byte chunks.
        waitUntil("bytes arrive") { liveBytes("rec-a") > 4_000 }
        assertTrue("the channel's headers are sent", "X-Token: abc" in server.requests)
        assertEquals("recording", RecordingTaskStore.get(context, "rec-a")!!.status)

        // Moves the looper clock one second so delayed main-thread work runs. The latest
        // notification must then show something other than a formatted size of zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertNotEquals(Formatter.formatShortFileSize(context, 0), shadowOf(shown).contentText)

        // A second start for the same URL records nothing more.
        service.withIntent(startIntent("rec-b", server.url)).startCommand(0, 2)
        // The second start for the same URL adds no registry entry and no row, and the server saw
        // only one GET, so no second connection was opened.
        assertEquals(setOf("rec-a"), RecordingRegistry.live.keys)
        assertNull(RecordingTaskStore.get(context, "rec-b"))
        assertEquals(1, server.requests.count { it.startsWith("GET ") })

        service.withIntent(stopIntent("rec-a")).startCommand(0, 3)
        assertDoneWithTheStream(service, "rec-a")
    }

    @Test
    fun twoChannelsStartedAtOnceUnderOneNameRecordIntoTwoFiles() {
        val service = Robolectric.buildService(LiveRecordingService::class.java, startIntent("rec-1", server.url)).create().startCommand(0, 1)
        // A different URL keeps the per-URL check from dropping the second task. Both tasks ask
        // for news.ts, so distinct URIs show the store gave the second one a different file.
        service.withIntent(startIntent("rec-2", server.url.replace("7.ts", "8.ts"))).startCommand(0, 2)
        val uris = listOf("rec-1", "rec-2").map { RecordingTaskStore.get(context, it)!!.uri }
        assertNotEquals(uris[0], uris[1])
        service.withIntent(stopIntent("rec-1")).startCommand(0, 3)
        service.withIntent(stopIntent("rec-2")).startCommand(0, 4)
        waitUntil("the service stops") { shadowOf(service.get()).isStoppedBySelf }
    }

    @Test
    fun aStreamThatCannotBeOpenedLeavesAFailedRow() {
        // Binding a free port and closing it at once gives an address with nothing listening, so
        // opening the stream fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        val service = Robolectric.buildService(LiveRecordingService::class.java, startIntent("rec-x", "http://127.0.0.1:$closedPort/x.ts"))
            .create().startCommand(0, 1)
        waitUntil("the service stops") { shadowOf(service.get()).isStoppedBySelf }
        val row = RecordingTaskStore.get(context, "rec-x")!!
        assertEquals("failed", row.status)
        assertEquals(0L, row.bytes)
        assertTrue(row.errorMessage!!.isNotEmpty())
        assertFalse(File(Uri.parse(row.uri).path!!).exists())
        // A failed start must leave no live entry and no pending start behind.
        assertTrue(RecordingRegistry.live.isEmpty() && RecordingRegistry.pendingStarts.isEmpty())
    }

    @Test
    fun aScheduleArmsItsAlarmAndFiringRecordsItsChannelUntilTheEndPad() {
        val now = System.currentTimeMillis()
        // Start at now + 10 min and stop at now + 11 min.
        RecordingScheduleStore.put(context, RecordingSchedule(
            "sched-1", "Sport", server.url, hashMapOf(), now + 600_000, now + 660_000, "Cup Final",
            now, "legacy-admin-v1", null, 1L, null, null,
        ))
        RecordingAlarmReceiver.registerAll(context)
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // The alarm comes at the start minus the 5-minute pad: now + 600,000 − 300,000 = now +
        // 300,000 ms. single() also checks that exactly one alarm is armed.
        assertEquals("start pad of 5 min", now + 300_000, alarm.triggerAtTime)

        // Hands the alarm's saved intent to the receiver, as a fired alarm would.
        RecordingAlarmReceiver().onReceive(context, shadowOf(alarm.operation).savedIntent)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // The service file name comes from the programme title, with its space turned into an
        // underscore.
        assertTrue(started.getStringExtra("extra_file_name")!!.startsWith("Cup_Final_"))
        val service = Robolectric.buildService(LiveRecordingService::class.java, started).create().startCommand(0, 1)
        waitUntil("the schedule records") { liveBytes("sched-1") > 0 }
        assertEquals("Sport", RecordingRegistry.live["sched-1"]!!.channelName)
        // Once the schedule fires, the schedule store no longer holds it.
        assertNull(RecordingScheduleStore.get(context, "sched-1"))

        // Its time cap is the stop time plus the default end pad of 2 min.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(660_000 + 120_000 - 1_000))
        assertTrue(RecordingRegistry.live.containsKey("sched-1"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        assertDoneWithTheStream(service, "sched-1")
    }
}
