package com.drasaza.app.recording

import android.net.Uri

/** Recordings kept on an SMB share (`smb://host/share/...`); these are never probed, deleted or sized locally. */
object SmbRecordingOutput {
    fun isShare(uri: Uri?): Boolean = uri?.scheme.equals("smb", ignoreCase = true)

    /** The share folder of a recording, as `host/share/folder`. */
    fun label(uri: Uri): String = (listOfNotNull(uri.host) + uri.pathSegments.dropLast(1)).joinToString("/")
}
