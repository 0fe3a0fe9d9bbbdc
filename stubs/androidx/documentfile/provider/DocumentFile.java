// Stand-in for androidx.documentfile's DocumentFile (Google's repository can't be reached here): a
// document of a Storage Access Framework tree, read through DocumentsContract, with the members
// the app calls.
package androidx.documentfile.provider;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

public class DocumentFile {
    private final Context context;
    private final Uri uri;

    private DocumentFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /** The document at the root of the tree [treeUri], or of the tree document it names. */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        String id = DocumentsContract.isDocumentUri(context, treeUri)
                ? DocumentsContract.getDocumentId(treeUri)
                : DocumentsContract.getTreeDocumentId(treeUri);
        return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, id));
    }

    public String getName() {
        return query(Document.COLUMN_DISPLAY_NAME);
    }

    /** Whether this app may write here and the document accepts writes or new children. */
    public boolean canWrite() {
        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) return false;
        String type = query(Document.COLUMN_MIME_TYPE);
        if (type == null || type.isEmpty()) return false;
        String raw = query(Document.COLUMN_FLAGS);
        int flags = raw == null ? 0 : Integer.parseInt(raw);
        if ((flags & Document.FLAG_SUPPORTS_DELETE) != 0) return true;
        if (Document.MIME_TYPE_DIR.equals(type)) return (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
        return (flags & Document.FLAG_SUPPORTS_WRITE) != 0;
    }

    private String query(String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
