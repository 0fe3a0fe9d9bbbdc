// Stand-in for media3's TrackGroup (Google's repository can't be reached here): a group of formats of one type.
package androidx.media3.common;

public final class TrackGroup {
    public final int length;
    public final int type;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
        // An empty group is accepted here with an unknown type; media3's TrackGroup rejects it
        // with IllegalArgumentException.
        String mime = formats.length > 0 ? formats[0].sampleMimeType : null;
        this.type = MimeTypes.isVideo(mime) ? C.TRACK_TYPE_VIDEO
            : MimeTypes.isAudio(mime) ? C.TRACK_TYPE_AUDIO
            : MimeTypes.isText(mime) ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_UNKNOWN;
    }

    public Format getFormat(int index) { return formats[index]; }

    @Override
    public boolean equals(Object o) { return o instanceof TrackGroup && java.util.Arrays.equals(formats, ((TrackGroup) o).formats); }

    @Override
    public int hashCode() { return java.util.Arrays.hashCode(formats); }
}
