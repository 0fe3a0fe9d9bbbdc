/*
 * Tests RecordingTaskStore, which keeps rows as JSON in the drasaza_recording_service preferences
 * under tasks_v1. URL and headers are sealed to the owning profile's authorization revision, and
 * reconcileDeadEntries settles rows still marked "recording". row builds entries with a fixed URL
 * and bearer header, so the raw JSON can be searched for them. Documents is a minimal documents
 * provider over filesDir. It lets the store check, read and delete a recording reached through a
 * document URI.
 */
package com.drasaza.app.recording

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import com.drasaza.app.profiles.ProfilePreferenceProjection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordingTaskStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the preferences again and sees writes made through the store.
     */
    private val tasks get() = context.getSharedPreferences("drasaza_recording_service", Context.MODE_PRIVATE)

    /**
     * The same timestamp fills every time field; owner and revision default to the legacy profile
     * at revision 1.
     */
    private fun row(taskId: String, status: String, uri: String?, updatedAt: Long, owner: String = "legacy-admin-v1", revision: Long = 1L) =
        RecordingEntry(
            taskId, "http://tv.example/live/u/p/1.ts", hashMapOf("Authorization" to "Bearer k"), "$taskId.ts", "News",
            uri, status, 0L, updatedAt, updatedAt, null, updatedAt,
            ownerProfileId = owner, profileAuthorizationRevision = revision,
        )

    @Test
    fun sealedCredentialsReadBackOnlyWithTheirProfileData() {
        // Profile p1 at authorizationRevision 2 matches the row written next, so its sealed fields
        // can be opened.
        context.getSharedPreferences(ProfilePreferenceProjection.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ProfilePreferenceProjection.KEY_PROFILES,
                """{"activeProfileId":"p1","profiles":{"p1":{"authorizationRevision":2}}}""")
            .commit()
        RecordingTaskStore.put(context, row("rec-s", "done", null, System.currentTimeMillis(), "p1", 2L))
        val raw = tasks.getString("tasks_v1", null)!!
        // The stored JSON must contain neither the host nor the token, so the URL and headers were
        // not kept in plain text.
        assertFalse(raw.contains("tv.example") || raw.contains("Bearer"))
        val read = RecordingTaskStore.get(context, "rec-s")!!
        assertEquals("http://tv.example/live/u/p/1.ts" to mapOf("Authorization" to "Bearer k"), read.url to read.headers)

        // The same sealed payload under another revision does not open.
        val json = JSONObject(raw)
        // Revision 3 no longer matches p1's revision 2. Reading then gives an empty URL and
        // headers and a fixed error message instead of throwing.
        json.getJSONObject("rec-s").put("profileAuthorizationRevision", 3)
        tasks.edit().putString("tasks_v1", json.toString()).commit()
        val other = RecordingTaskStore.get(context, "rec-s")!!
        assertEquals("" to emptyMap<String, String>(), other.url to other.headers)
        assertEquals("saved recording credentials are unavailable", other.errorMessage)
    }

    @Test
    fun reconcileKeepsALiveRecordingAndFinalizesAnInterruptedOne() {
        // Both rows were last updated a minute ago.
        val stale = System.currentTimeMillis() - 60_000
        // 500 bytes here become the finalized row's byte count, which shows the count is read from
        // the file.
        val cut = File(context.filesDir, "cut.ts").apply { writeBytes(ByteArray(500)) }
        val running = File(context.filesDir, "running.ts").apply { writeBytes(ByteArray(300)) }
        RecordingTaskStore.put(context, row("rec-live", "recording", Uri.fromFile(running).toString(), stale))
        RecordingTaskStore.put(context, row("rec-cut", "recording", Uri.fromFile(cut).toString(), stale))
        // Only rec-live has a live entry, so reconcile must leave it recording. The finally
        // removes it because the registry outlives this test.
        RecordingRegistry.live["rec-live"] = RecordingRegistry.Live("http://tv.example/2.ts", "Two", "running.ts", stale)
        try {
            RecordingTaskStore.reconcileDeadEntries(context)
        } finally {
            RecordingRegistry.live.remove("rec-live")
        }
        assertEquals("recording", RecordingTaskStore.get(context, "rec-live")!!.status)
        val finalized = RecordingTaskStore.get(context, "rec-cut")!!
        assertEquals(listOf("done", 500L, "finalized after interruption"),
            listOf(finalized.status, finalized.bytes, finalized.errorMessage))
    }

    /** A documents folder of this machine's files: a document exists while its file does; deleting it deletes the file. */
    class Documents : ContentProvider() {
        /**
         * The document id is used directly as a file name in filesDir.
         */
        private fun file(uri: Uri) = File(context!!.filesDir, DocumentsContract.getDocumentId(uri))
        override fun onCreate() = true
        /**
         * One all-null row while the file exists and none after it is gone, so a lookup sees the
         * document exist exactly as long as its file does.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { if (file(uri).exists()) addRow(arrayOfNulls<Any>(projection!!.size)) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Only the delete-document call acts; it finds the URI under EXTRA_URI. getParcelable with
         * a class argument needs API 33 or later.
         */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
            if (method == DocumentsContract.METHOD_DELETE_DOCUMENT) file(extras!!.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!).delete()
            return null
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun reconcileFailsAnInterruptedRecordingWhoseDocumentHoldsNothing() {
        // Creating the provider and registering it with a PROVIDER_INTERFACE filter makes
        // DocumentsContract treat its authority as a documents provider.
        val info = ProviderInfo().apply { authority = "com.drasaza.test.documents"; packageName = context.packageName; name = Documents::class.java.name }
        Robolectric.buildContentProvider(Documents::class.java).create(info)
        shadowOf(context.packageManager).apply {
            addOrUpdateProvider(info)
            addIntentFilterForProvider(ComponentName(info.packageName, info.name), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        }
        val empty = File(context.filesDir, "empty.ts").apply { writeBytes(ByteArray(0)) }
        val uri = DocumentsContract.buildDocumentUri(info.authority, empty.name)
        // The row points at a zero-length document and is a minute old.
        RecordingTaskStore.put(context, row("rec-empty", "recording", uri.toString(), System.currentTimeMillis() - 60_000))
        RecordingTaskStore.reconcileDeadEntries(context)
        assertEquals("failed", RecordingTaskStore.get(context, "rec-empty")!!.status)
        // A recording that saved nothing fails instead of finishing, and its empty document is
        // deleted through the provider's call.
        assertFalse(empty.exists())
    }
}
