// Stand-in for media3's DefaultRenderersFactory (Google's repository can't be reached here): renderer options and
// the audio sink that subclasses may replace.
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    private final Context context;
    protected int extensionRendererMode = EXTENSION_RENDERER_MODE_OFF;
    protected boolean enableDecoderFallback;
    protected MediaCodecSelector mediaCodecSelector = MediaCodecSelector.DEFAULT;

    public DefaultRenderersFactory(Context context) { this.context = context; }

    public DefaultRenderersFactory setExtensionRendererMode(int mode) { extensionRendererMode = mode; return this; }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) { enableDecoderFallback = enable; return this; }

    public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector selector) { mediaCodecSelector = selector; return this; }

    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        // enableAudioTrackPlaybackParams is ignored here, while media3 also passes it to
        // DefaultAudioSink.Builder.
        return new DefaultAudioSink.Builder(context).setEnableFloatOutput(enableFloatOutput).build();
    }

    @Override
    public AudioSink createAudioSink(Context context) { return buildAudioSink(context, false, false); }
}
