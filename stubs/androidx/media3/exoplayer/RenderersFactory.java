// Stand-in for media3's RenderersFactory (Google's repository can't be reached here). The stand-in player renders
// nothing, so it asks a factory only for its audio sink.
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.exoplayer.audio.AudioSink;

public interface RenderersFactory {
    AudioSink createAudioSink(Context context);
}
