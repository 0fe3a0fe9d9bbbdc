// Stand-in for media3's UnrecognizedInputFormatException (Google's repository can't be reached here).
package androidx.media3.exoplayer.source;

import android.net.Uri;
import java.io.IOException;

public final class UnrecognizedInputFormatException extends IOException {
    public final Uri uri;

    public UnrecognizedInputFormatException(String message, Uri uri) {
        super(message);
        this.uri = uri;
    }
}
