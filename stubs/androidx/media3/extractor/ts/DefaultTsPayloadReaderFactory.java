// Stand-in for media3's DefaultTsPayloadReaderFactory (Google's repository can't be reached here): its flags.
package androidx.media3.extractor.ts;

public final class DefaultTsPayloadReaderFactory {
    private DefaultTsPayloadReaderFactory() {}

    public static final int FLAG_ALLOW_NON_IDR_KEYFRAMES = 1;
    public static final int FLAG_IGNORE_AAC_STREAM = 1 << 1;
    public static final int FLAG_IGNORE_H264_STREAM = 1 << 2;
    public static final int FLAG_DETECT_ACCESS_UNITS = 1 << 3;
}
