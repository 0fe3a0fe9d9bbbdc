// Stand-in for media3's DefaultExtractorsFactory (Google's repository can't be reached here): the container list
// and the MPEG-TS flags the app sets.
package androidx.media3.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
    private static final String[] CONTAINERS = {"mp4", "matroska", "ts", "adts", "mp3", "wav", "flac", "ogg"};

    private int tsExtractorFlags;

    public DefaultExtractorsFactory setTsExtractorFlags(int flags) { tsExtractorFlags = flags; return this; }

    public int getTsExtractorFlags() { return tsExtractorFlags; }

    @Override
    public Extractor[] createExtractors() {
        Extractor[] out = new Extractor[CONTAINERS.length];
        for (int i = 0; i < CONTAINERS.length; i++) {
            String container = CONTAINERS[i];
            out[i] = () -> container;
        }
        return out;
    }
}
