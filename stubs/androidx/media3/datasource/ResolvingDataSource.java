// Stand-in for media3's ResolvingDataSource (Google's repository can't be reached here): lets a resolver rewrite
// each DataSpec (uri, headers) just before the upstream source opens it.
package androidx.media3.datasource;

import android.net.Uri;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Unlike media3's ResolvingDataSource, which also forwards addTransferListener to the upstream
 * source, this stub has no transfer listeners; its open, read, getUri, getResponseHeaders and
 * close otherwise behave as media3's do.
 */
public final class ResolvingDataSource implements DataSource {
    public interface Resolver {
        DataSpec resolveDataSpec(DataSpec dataSpec) throws IOException;

        default Uri resolveReportedUri(Uri uri) { return uri; }
    }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstreamFactory;
        private final Resolver resolver;

        public Factory(DataSource.Factory upstreamFactory, Resolver resolver) {
            this.upstreamFactory = upstreamFactory;
            this.resolver = resolver;
        }

        @Override
        public ResolvingDataSource createDataSource() { return new ResolvingDataSource(upstreamFactory.createDataSource(), resolver); }
    }

    private final DataSource upstream;
    private final Resolver resolver;
    private boolean upstreamOpened;

    public ResolvingDataSource(DataSource upstream, Resolver resolver) {
        this.upstream = upstream;
        this.resolver = resolver;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        DataSpec resolved = resolver.resolveDataSpec(dataSpec);
        upstreamOpened = true;
        return upstream.open(resolved);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException { return upstream.read(buffer, offset, length); }

    @Override
    public Uri getUri() {
        Uri reported = upstream.getUri();
        return reported == null ? null : resolver.resolveReportedUri(reported);
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() { return upstream.getResponseHeaders(); }

    @Override
    public void close() throws IOException {
        if (upstreamOpened) {
            upstreamOpened = false;
            upstream.close();
        }
    }
}
