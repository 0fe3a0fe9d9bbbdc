// Stand-in for media3's DefaultDataSource (Google's repository can't be reached here): local files, assets and
// content uris are read directly; every other scheme goes to the upstream (HTTP) factory.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;
import androidx.media3.common.C;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public final class DefaultDataSource implements DataSource {
    public static final class Factory implements DataSource.Factory {
        private final Context context;
        private final DataSource.Factory upstreamFactory;

        public Factory(Context context) { this(context, new DefaultHttpDataSource.Factory()); }

        public Factory(Context context, DataSource.Factory upstreamFactory) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.upstreamFactory = upstreamFactory;
        }

        @Override
        public DefaultDataSource createDataSource() { return new DefaultDataSource(context, upstreamFactory.createDataSource()); }
    }

    private final Context context;
    private final DataSource upstream;
    private DataSource upstreamOpen;
    private InputStream local;
    private Uri uri;
    private long bytesRemaining;

    private DefaultDataSource(Context context, DataSource upstream) {
        this.context = context;
        this.upstream = upstream;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        // Schemes other than file, asset and content, such as data or android.resource, all go to
        // the HTTP upstream here, unlike media3, which reads data uris and app resources itself.
        String scheme = dataSpec.uri.getScheme();
        long available;
        if (scheme == null || "file".equals(scheme)) {
            String path = dataSpec.uri.getPath();
            if (path != null && path.startsWith("/android_asset/")) {
                local = context.getAssets().open(path.substring("/android_asset/".length()));
                available = local.available();
            } else {
                File file = new File(path == null ? "" : path);
                local = new FileInputStream(file);
                available = file.length();
            }
        } else if ("asset".equals(scheme)) {
            local = context.getAssets().open(dataSpec.uri.getPath().replaceFirst("^/", ""));
            available = local.available();
        } else if ("content".equals(scheme)) {
            local = context.getContentResolver().openInputStream(dataSpec.uri);
            if (local == null) throw new IOException("Could not open " + dataSpec.uri);
            available = C.LENGTH_UNSET;
        } else {
            upstreamOpen = upstream;
            return upstream.open(dataSpec);
        }
        long skipped = 0;
        while (skipped < dataSpec.position) {
            long s = local.skip(dataSpec.position - skipped);
            if (s <= 0) throw new IOException("Position beyond the end of " + dataSpec.uri);
            skipped += s;
        }
        if (available != C.LENGTH_UNSET) available -= dataSpec.position;
        bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : available;
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (upstreamOpen != null) return upstreamOpen.read(buffer, offset, length);
        if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
        int toRead = bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(length, bytesRemaining);
        int read = local.read(buffer, offset, toRead);
        if (read == -1) return C.RESULT_END_OF_INPUT;
        if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= read;
        return read;
    }

    @Override
    public Uri getUri() { return upstreamOpen != null ? upstreamOpen.getUri() : uri; }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstreamOpen != null ? upstreamOpen.getResponseHeaders() : DataSource.super.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        try {
            if (upstreamOpen != null) upstreamOpen.close();
            if (local != null) local.close();
        } finally {
            upstreamOpen = null;
            local = null;
        }
    }
}
