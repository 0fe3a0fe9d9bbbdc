// Stand-in for media3's DataSpec (Google's repository can't be reached here): what to open, from where, with which headers.
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;
    public final Map<String, String> httpRequestHeaders;

    public DataSpec(Uri uri) { this(uri, 0, C.LENGTH_UNSET, Collections.emptyMap()); }

    public DataSpec(Uri uri, long position, long length, Map<String, String> httpRequestHeaders) {
        this.uri = uri;
        this.position = position;
        this.length = length;
        this.httpRequestHeaders = Collections.unmodifiableMap(new HashMap<>(httpRequestHeaders));
    }

    public DataSpec withUri(Uri uri) { return new DataSpec(uri, position, length, httpRequestHeaders); }

    public DataSpec withRequestHeaders(Map<String, String> headers) { return new DataSpec(uri, position, length, headers); }

    /** Returns a copy whose headers are this spec's headers overwritten by the given ones. */
    public DataSpec withAdditionalHeaders(Map<String, String> additionalHttpRequestHeaders) {
        Map<String, String> merged = new HashMap<>(httpRequestHeaders);
        merged.putAll(additionalHttpRequestHeaders);
        return new DataSpec(uri, position, length, merged);
    }

    public DataSpec subrange(long offset) {
        return new DataSpec(uri, position + offset, length == C.LENGTH_UNSET ? C.LENGTH_UNSET : length - offset, httpRequestHeaders);
    }

    @Override
    public String toString() { return "DataSpec[" + uri + ", " + position + ", " + length + "]"; }
}
