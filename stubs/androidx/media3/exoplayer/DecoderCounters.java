// Stand-in for media3's DecoderCounters (Google's repository can't be reached here): what a renderer's decoder has
// done; the app reads how many output buffers (frames) were rendered.
package androidx.media3.exoplayer;

public final class DecoderCounters {
    public int renderedOutputBufferCount;
}
