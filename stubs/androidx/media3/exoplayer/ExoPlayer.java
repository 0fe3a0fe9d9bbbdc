// Stand-in for media3's ExoPlayer (Google's repository can't be reached here): the player interface the app builds
// and its Builder; build() gives the stand-in engine ExoPlayerImpl.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

public interface ExoPlayer extends androidx.media3.common.Player {
    void setMediaSource(MediaSource mediaSource);

    void addAnalyticsListener(AnalyticsListener listener);

    void removeAnalyticsListener(AnalyticsListener listener);

    DefaultTrackSelector getTrackSelector();

    int getAudioSessionId();

    DecoderCounters getVideoDecoderCounters();

    final class Builder {
        final Context context;
        final RenderersFactory renderersFactory;
        DefaultTrackSelector trackSelector;
        MediaSource.Factory mediaSourceFactory;
        LoadControl loadControl = new DefaultLoadControl.Builder().build();
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        boolean handleAudioBecomingNoisy;
        int wakeMode;
        int videoChangeFrameRateStrategy;

        public Builder(Context context) { this(context, new DefaultRenderersFactory(context)); }

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public Builder setTrackSelector(DefaultTrackSelector trackSelector) { this.trackSelector = trackSelector; return this; }

        public Builder setMediaSourceFactory(MediaSource.Factory factory) { this.mediaSourceFactory = factory; return this; }

        public Builder setLoadControl(LoadControl loadControl) { this.loadControl = loadControl; return this; }

        public Builder setHandleAudioBecomingNoisy(boolean handle) { this.handleAudioBecomingNoisy = handle; return this; }

        public Builder setWakeMode(int wakeMode) { this.wakeMode = wakeMode; return this; }

        public Builder setVideoChangeFrameRateStrategy(int strategy) { this.videoChangeFrameRateStrategy = strategy; return this; }

        public Builder setLooper(Looper looper) { this.looper = looper; return this; }

        public ExoPlayer build() {
            if (trackSelector == null) trackSelector = new DefaultTrackSelector(context);
            if (mediaSourceFactory == null) mediaSourceFactory = new DefaultMediaSourceFactory(context);
            // ExoPlayerImpl reads only the context, looper, renderers factory, track selector and
            // media source factory, so the load control, wake mode, noisy-audio handling and
            // frame-rate strategy set here have no effect, unlike in media3.
            return new ExoPlayerImpl(this);
        }
    }
}
