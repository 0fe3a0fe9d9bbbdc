// Stand-in for media3's DefaultHttpDataSource (Google's repository can't be reached here): HTTP(S) over HttpURLConnection.
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DefaultHttpDataSource implements HttpDataSource {
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;

    public static final class Factory implements HttpDataSource.Factory {
        private final Map<String, String> defaultRequestProperties = new HashMap<>();
        private String userAgent;
        private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
        private int readTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        private boolean allowCrossProtocolRedirects;

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            defaultRequestProperties.clear();
            defaultRequestProperties.putAll(properties);
            return this;
        }

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }

        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }

        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }

        public Factory setAllowCrossProtocolRedirects(boolean allow) { allowCrossProtocolRedirects = allow; return this; }

        @Override
        public DefaultHttpDataSource createDataSource() { return new DefaultHttpDataSource(this); }
    }

    private final Factory config;
    private final Map<String, String> requestProperties = new HashMap<>();
    private HttpURLConnection connection;
    private InputStream stream;
    private Uri uri;
    private long bytesRemaining = C.LENGTH_UNSET;

    private DefaultHttpDataSource(Factory config) {
        this.config = config;
        requestProperties.putAll(config.defaultRequestProperties);
    }

    @Override
    public void setRequestProperty(String name, String value) { requestProperties.put(name, value); }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        URL url = new URL(dataSpec.uri.toString());
        try {
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(config.connectTimeoutMs);
                connection.setReadTimeout(config.readTimeoutMs);
                connection.setInstanceFollowRedirects(false);
                if (config.userAgent != null) connection.setRequestProperty("User-Agent", config.userAgent);
                for (Map.Entry<String, String> e : requestProperties.entrySet()) connection.setRequestProperty(e.getKey(), e.getValue());
                for (Map.Entry<String, String> e : dataSpec.httpRequestHeaders.entrySet()) connection.setRequestProperty(e.getKey(), e.getValue());
                if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                    String end = dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1);
                    connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-" + end);
                }
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // After 20 redirects a further 3xx response falls through to the
                // InvalidResponseCodeException below, where media3 throws an
                // HttpDataSourceException for too many redirects.
                if (code >= 300 && code < 400 && location != null && redirects < 20) {
                    URL next = new URL(url, location);
                    if (!next.getProtocol().equals(url.getProtocol()) && !config.allowCrossProtocolRedirects) {
                        throw new HttpDataSourceException("Disallowed cross-protocol redirect", null, dataSpec, HttpDataSourceException.TYPE_OPEN);
                    }
                    connection.disconnect();
                    url = next;
                    uri = Uri.parse(next.toString());
                    continue;
                }
                if (code < 200 || code > 299) {
                    Map<String, List<String>> headers = connection.getHeaderFields();
                    String message = connection.getResponseMessage();
                    connection.disconnect();
                    connection = null;
                    // The exception gets an empty body here, unlike media3, which reads the error
                    // response body into it.
                    throw new InvalidResponseCodeException(code, message, null, headers, dataSpec, new byte[0]);
                }
                long contentLength = connection.getContentLengthLong();
                bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : contentLength;
                // A 200 answer to a ranged request is read from its first byte here, while media3
                // skips to the requested position in that case.
                stream = connection.getInputStream();
                return bytesRemaining;
            }
        } catch (HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect", e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
        int toRead = bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(length, bytesRemaining);
        // An IOException from the stream passes up as it is, while media3 wraps read failures in
        // an HttpDataSourceException of TYPE_READ.
        int read = stream.read(buffer, offset, toRead);
        if (read == -1) return C.RESULT_END_OF_INPUT;
        if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= read;
        return read;
    }

    @Override
    public Uri getUri() { return uri; }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return connection == null ? java.util.Collections.emptyMap() : connection.getHeaderFields();
    }

    @Override
    public void close() throws IOException {
        try {
            if (stream != null) stream.close();
        } finally {
            stream = null;
            if (connection != null) connection.disconnect();
            connection = null;
        }
    }
}
