// Stand-in for media3's MimeTypes (Google's repository can't be reached here): the constants and checks the app uses.
package androidx.media3.common;

public final class MimeTypes {
    private MimeTypes() {}

    public static final String VIDEO_MP4 = "video/mp4";
    public static final String VIDEO_MP2T = "video/mp2t";
    public static final String VIDEO_MATROSKA = "video/x-matroska";
    public static final String AUDIO_MP4 = "audio/mp4";
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_MPD = "application/dash+xml";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";
    public static final String TEXT_VTT = "text/vtt";
    public static final String APPLICATION_CEA608 = "application/cea-608";
    public static final String APPLICATION_CEA708 = "application/cea-708";

    public static boolean isVideo(String mimeType) { return "video".equals(topLevel(mimeType)); }

    public static boolean isAudio(String mimeType) { return "audio".equals(topLevel(mimeType)); }

    public static boolean isText(String mimeType) {
        String top = topLevel(mimeType);
        // Among application types only SubRip and the two CEA types count as text; media3's isText
        // also accepts others, such as TTML and VobSub.
        return "text".equals(top) || APPLICATION_SUBRIP.equals(mimeType)
            || APPLICATION_CEA608.equals(mimeType) || APPLICATION_CEA708.equals(mimeType);
    }

    private static String topLevel(String mimeType) {
        if (mimeType == null) return null;
        int slash = mimeType.indexOf('/');
        return slash < 0 ? null : mimeType.substring(0, slash);
    }
}
