// Stand-in for media3's DefaultMediaSourceFactory (Google's repository can't be reached here): makes a
// progressive source over the configured data source factory for every item.
package androidx.media3.exoplayer.source;

import android.content.Context;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ExtractorsFactory;

/**
 * Always returns a ProgressiveMediaSource; media3 picks DASH, HLS, SmoothStreaming or RTSP sources
 * by content type when those modules are present.
 */
public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final ExtractorsFactory extractorsFactory;
    private DataSource.Factory dataSourceFactory;
    private LoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();

    public DefaultMediaSourceFactory(Context context) { this(context, new DefaultExtractorsFactory()); }

    public DefaultMediaSourceFactory(Context context, ExtractorsFactory extractorsFactory) {
        this.dataSourceFactory = new DefaultDataSource.Factory(context);
        this.extractorsFactory = extractorsFactory;
    }

    public DefaultMediaSourceFactory setDataSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        return this;
    }

    /**
     * A null policy is kept here; media3 rejects null.
     */
    @Override
    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
        loadErrorHandlingPolicy = policy;
        return this;
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        return new ProgressiveMediaSource(mediaItem, dataSourceFactory, extractorsFactory, loadErrorHandlingPolicy);
    }
}
