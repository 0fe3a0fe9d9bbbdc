// Stand-in for media3's ExtractorsFactory (Google's repository can't be reached here): makes the container parsers
// for a stream.
package androidx.media3.extractor;

import android.net.Uri;
import java.util.List;
import java.util.Map;

public interface ExtractorsFactory {
    Extractor[] createExtractors();

    default Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders) { return createExtractors(); }
}
