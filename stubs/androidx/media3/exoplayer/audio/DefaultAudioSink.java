// Stand-in for media3's DefaultAudioSink (Google's repository can't be reached here): runs PCM through its audio
// processors in order; the stand-in has no audio output, so the processed PCM is dropped.
package androidx.media3.exoplayer.audio;

import android.content.Context;
import androidx.media3.common.audio.AudioProcessor;
import java.nio.ByteBuffer;

/**
 * Feeds buffers through the active processors but plays nothing and always reports the whole
 * buffer taken, unlike media3, which can return false when busy; the builder ignores float output.
 */
public final class DefaultAudioSink implements AudioSink {
    public static final class Builder {
        private AudioProcessor[] audioProcessors = new AudioProcessor[0];
        private boolean enableFloatOutput;

        public Builder(Context context) {}

        public Builder setAudioProcessors(AudioProcessor[] audioProcessors) { this.audioProcessors = audioProcessors; return this; }

        public Builder setEnableFloatOutput(boolean enableFloatOutput) { this.enableFloatOutput = enableFloatOutput; return this; }

        public DefaultAudioSink build() { return new DefaultAudioSink(audioProcessors); }
    }

    private final AudioProcessor[] processors;

    private DefaultAudioSink(AudioProcessor[] processors) { this.processors = processors; }

    @Override
    public void configure(AudioProcessor.AudioFormat inputFormat) throws AudioProcessor.UnhandledAudioFormatException {
        AudioProcessor.AudioFormat format = inputFormat;
        for (AudioProcessor p : processors) {
            AudioProcessor.AudioFormat out = p.configure(format);
            p.flush();
            if (p.isActive()) format = out;
        }
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs) {
        ByteBuffer data = buffer;
        for (AudioProcessor p : processors) {
            if (!p.isActive()) continue;
            p.queueInput(data);
            data = p.getOutput();
        }
        buffer.position(buffer.limit());
        return true;
    }

    @Override
    public void flush() {
        for (AudioProcessor p : processors) p.flush();
    }
}
