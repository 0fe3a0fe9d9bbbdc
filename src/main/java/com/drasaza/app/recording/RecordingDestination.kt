package com.drasaza.app.recording

import androidx.documentfile.provider.DocumentFile

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.DocumentsContract
import android.provider.MediaStore

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Centralises where a finished recording finally lives. A writable user-chosen
 * document tree wins, then a usable user-chosen local directory; otherwise the
 * recording goes to MediaStore `Download/Drasaza/Recordings` (API 29+) or to the
 * legacy recordings directory on older releases.
 */
internal object RecordingDestination {

    /** Minimum free space (200 MiB) we require before recording (see [usableDirectory]). */
    private const val MIN_FREE_BYTES = 200L * 1024 * 1024

    /** The resolved writer for a destination, ready to copy bytes into. */
    class Output(
        val stream: OutputStream,
        /** Synced before closing when the destination exposes a descriptor. */
        private val fd: java.io.FileDescriptor?,
        /** Descriptor that must be closed alongside the stream, if one was opened. */
        private val pfd: android.os.ParcelFileDescriptor?,
    ) {
        /** Flushes + syncs the stream and releases every handle, ignoring failures. */
        fun syncAndClose() {
            try { stream.flush() } catch (_: Exception) {}
            try { fd?.sync() } catch (_: Exception) {}
            try { stream.close() } catch (_: Exception) {}
            try { pfd?.close() } catch (_: Exception) {}
        }
    }

    sealed class Created {
        data class Ok(val uri: Uri) : Created()
        data class Failed(val reason: String) : Created()
    }

    /**
     * The configured local [path] if it is absolute, exists (or can be created), is
     * writable and has at least [MIN_FREE_BYTES] free (or its free space is unknown).
     */
    fun usableDirectory(
        context: Context,
        path: String? = RecordingOutputPrefs.read(context).directoryPath,
    ): File? {
        if (path == null) return null
        return try {
            val dir = File(path)
            val writable = dir.isAbsolute && (dir.isDirectory || dir.mkdirs()) && dir.canWrite()
            val free = runCatching { StatFs(dir.path).availableBytes }.getOrDefault(-1L)
            if (writable && (free < 0 || free >= MIN_FREE_BYTES)) dir else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The exact local directory the user chose, if it exists, regardless of its
     * writability or free space.
     */
    fun chosenDirectory(context: Context): File? = RecordingOutputPrefs.read(context)
        .directoryPath
        ?.let(::File)
        ?.takeIf { it.isAbsolute && it.isDirectory }

    /**
     * The persisted document tree, if a write permission for it is still held and
     * the tree reports itself writable; otherwise null.
     */
    fun usableTree(context: Context): Uri? {
        val treeUri = RecordingOutputPrefs.read(context).treeUri ?: return null
        return try {
            val tree = Uri.parse(treeUri)
            val granted = context.contentResolver.persistedUriPermissions
                .any { it.uri == tree && it.isWritePermission }
            val document = if (granted) DocumentFile.fromTreeUri(context, tree) else null
            if (document?.canWrite() == true) tree else null
        } catch (_: Exception) {
            null
        }
    }

    fun create(
        context: Context,
        fileName: String,
        mimeType: String,
        allowSaf: Boolean = true,
    ): Created {
        (if (allowSaf) usableTree(context) else null)?.let { tree ->
            try {
                val parent = DocumentsContract.buildDocumentUriUsingTree(
                    tree, DocumentsContract.getTreeDocumentId(tree))
                DocumentsContract.createDocument(context.contentResolver, parent, mimeType, fileName)
                    ?.let { return Created.Ok(it) }
            } catch (e: Exception) {
                // A broken chosen tree falls through to the next destination.
            }
        }

        (if (allowSaf) usableDirectory(context) else null)?.let { directory ->
            val created = createFileIn(directory, fileName)
            if (created is Created.Ok) return created
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Drasaza/Recordings")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?.let { Created.Ok(it) }
                    ?: Created.Failed("could not create destination")
            } catch (e: Exception) {
                Created.Failed(e.message ?: "could not create destination")
            }
        } else {
            createLegacy(fileName)
        }
    }

    /**
     * Bytes free on the volume new local recordings will be written to, or `-1`
     * when a document tree is chosen or the volume can't be queried.
     */
    fun freeBytes(context: Context): Long {
        return try {
            if (usableTree(context) != null) {
                -1L  // Document trees can't be queried with StatFs.
            } else {
                val dir = usableDirectory(context)
                    ?: Environment.getExternalStorageDirectory()
                StatFs(dir.path).availableBytes
            }
        } catch (_: Exception) {
            -1L
        }
    }

    /** Opens [uri] for writing, or null if it can't be opened. */
    fun open(context: Context, uri: Uri): Output? = try {
        openOrThrow(context, uri)
    } catch (_: Exception) {
        null
    }

    /**
     * Opens [uri]; if that fails, removes an empty local file or the document and
     * opens a freshly created default destination instead.
     */
    fun openWithFallback(
        context: Context,
        uri: Uri,
        fileName: String,
        mimeType: String,
    ): Pair<Uri, Output>? {
        open(context, uri)?.let { return uri to it }

        if (onDrive(uri)) {
            runCatching {
                val source = File(uri.path!!)
                if (source.length() == 0L) source.delete()
            }
        } else if (isDocument(context, uri)) {
            try {
                DocumentsContract.deleteDocument(context.contentResolver, uri)
            } catch (_: Exception) {
            }
        } else return null

        val created = create(
            context = context,
            fileName = fileName,
            mimeType = mimeType,
            allowSaf = false,
        )
        if (created !is Created.Ok) return null
        return open(context, created.uri)?.let { created.uri to it }
    }

    /** Whether [uri] is a `content://` document. */
    fun isDocument(context: Context, uri: Uri): Boolean =
        uri.scheme == ContentResolver.SCHEME_CONTENT &&
            DocumentsContract.isDocumentUri(context, uri)

    /** A human-readable destination label for the Recordings-tab crumb. */
    fun label(context: Context, uri: Uri?): String {
        if (uri != null && SmbRecordingOutput.isShare(uri)) {
            return SmbRecordingOutput.label(uri)
        }
        if (uri != null && isDocument(context, uri)) {
            val prefs = RecordingOutputPrefs.read(context)
            val treeUri = prefs.treeUri?.let(Uri::parse)
            return treeUri?.let { runCatching { DocumentFile.fromTreeUri(context, it).name }.getOrNull() }
                ?: "your chosen folder"
        }
        if (uri != null && onDrive(uri)) {
            val path = uri.path ?: return "Downloads/Drasaza/Recordings"
            val dir = File(path).parentFile?.path
            val prefs = RecordingOutputPrefs.read(context)
            val configuredDir = prefs.directoryPath?.let { File(it).path }
            return if (dir == configuredDir) prefs.folderLabel ?: dir ?: "your chosen folder"
            else dir ?: "your chosen folder"
        }
        return "Downloads/Drasaza/Recordings"
    }

    /**
     * Lists the media files directly inside [dir] whose absolute paths are not in
     * [covered], as restore-style maps. Empty if the folder can't be listed.
     */
    fun unindexedFiles(dir: File, covered: Set<String>): List<Map<String, Any?>> {
        val files = runCatching { dir.listFiles() }.getOrNull() ?: return emptyList()
        val extensions = setOf("ts", "mts", "m2ts", "mkv", "mp4")
        return files
            .filter { it.isFile && it.absolutePath !in covered &&
                it.extension.lowercase() in extensions }
            .map {
                mapOf<String, Any?>(
                    "taskId" to null,
                    "uri" to Uri.fromFile(it).toString(),
                    "name" to it.name,
                    "channelName" to null,
                    "bytes" to it.length(),
                    "recordedAtMs" to it.lastModified(),
                    "durationMs" to null,
                    "ownerProfileId" to null,
                    "ownershipState" to "unassigned",
                )
            }
    }

    /**
     * Copies [source] under a free name into the directory at [path] (if usable),
     * then deletes the source. On failure the partial copy is removed and null
     * is returned.
     */
    fun moveIntoDirectory(
        context: Context,
        source: File,
        fileName: String,
        path: String,
    ): Uri? {
        val directory = usableDirectory(context, path) ?: return null
        if (!source.isFile) return null
        val destination = freeFile(directory, fileName)
        return try {
            source.inputStream().use { input ->
                destination.outputStream().use { output ->
                    input.copyTo(output)
                    output.fd.sync()
                }
            }
            runCatching { source.delete() }
            Uri.fromFile(destination)
        } catch (e: Exception) {
            runCatching { destination.delete() }
            null
        }
    }

    // ── private helpers ──────────────────────────────────────────────────────

    /** Whether [uri] is a `file://` recording outside
     *  [LiveRecordingService.legacyRecordingsDir]. */
    private fun onDrive(uri: Uri): Boolean =
        uri.scheme == ContentResolver.SCHEME_FILE &&
            (uri.path
                ?.let { File(it).parentFile?.path }
                ?.let { it != LiveRecordingService.legacyRecordingsDir().path } == true)

    @Throws(IOException::class)
    private fun openOrThrow(context: Context, uri: Uri): Output? = if (uri.scheme ==
        ContentResolver.SCHEME_FILE) {
        val stream = File(uri.path!!).outputStream()
        Output(stream = stream, fd = stream.fd, pfd = null)
    } else if (isDocument(context, uri)) {
        context.contentResolver.openOutputStream(uri, "w")
            ?.let { Output(stream = it, fd = null, pfd = null) }
    } else {
        context.contentResolver.openFileDescriptor(uri, "rw")?.let { pfd ->
            Output(
                stream = FileOutputStream(pfd.fileDescriptor),
                fd = pfd.fileDescriptor,
                pfd = pfd,
            )
        }
    }

    /** Creates [dir] if needed and claims a free `file://` name inside it, so a second start at once takes another. */
    private fun createFileIn(dir: File, fileName: String): Created = try {
        if (!dir.exists() && !dir.mkdirs()) Created.Failed("could not create recordings folder")
        else Created.Ok(Uri.fromFile(freeFile(dir, fileName).also { it.createNewFile() }))
    } catch (e: Exception) {
        Created.Failed(e.message ?: "could not create destination")
    }

    private fun createLegacy(fileName: String): Created =
        createFileIn(LiveRecordingService.legacyRecordingsDir(), fileName)

    /** The first nonexistent name, appending `_2` … `_99` before the extension. */
    private fun freeFile(dir: File, fileName: String): File {
        var target = File(dir, fileName)
        val dot = fileName.indexOfLast { it == '.' }
        val base = if (dot > 0) fileName.substring(0, dot) else fileName
        val ext = if (dot > 0) fileName.substring(dot) else ""
        var i = 2
        while (target.exists() && i < 100) {
            target = File(dir, "${base}_$i$ext")
            i++
        }
        return target
    }
}
