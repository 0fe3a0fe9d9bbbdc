// Stand-in for media3's AudioSink (Google's repository can't be reached here): takes decoded PCM for output.
package androidx.media3.exoplayer.audio;

import androidx.media3.common.audio.AudioProcessor;
import java.nio.ByteBuffer;

public interface AudioSink {
    void configure(AudioProcessor.AudioFormat inputFormat) throws AudioProcessor.UnhandledAudioFormatException;

    /** Passes PCM through the sink's processors; returns true when the whole buffer was taken. */
    boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs);

    void flush();
}
