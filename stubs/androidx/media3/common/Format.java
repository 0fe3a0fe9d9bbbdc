// Stand-in for media3's Format (Google's repository can't be reached here): the track fields the app reads.
package androidx.media3.common;

import java.util.Objects;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String id;
    public final String label;
    public final String language;
    public final String sampleMimeType;
    public final int selectionFlags;
    public final int accessibilityChannel;
    public final int bitrate;
    public final int channelCount;

    private Format(Builder b) {
        id = b.id;
        label = b.label;
        // The language is kept exactly as given, while media3's Format normalizes the language
        // code when the format is built.
        language = b.language;
        sampleMimeType = b.sampleMimeType;
        selectionFlags = b.selectionFlags;
        accessibilityChannel = b.accessibilityChannel;
        bitrate = b.bitrate;
        channelCount = b.channelCount;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Format)) return false;
        Format f = (Format) o;
        return Objects.equals(id, f.id) && Objects.equals(label, f.label) && Objects.equals(language, f.language)
            && Objects.equals(sampleMimeType, f.sampleMimeType) && selectionFlags == f.selectionFlags
            && accessibilityChannel == f.accessibilityChannel && bitrate == f.bitrate && channelCount == f.channelCount;
    }

    @Override
    public int hashCode() { return Objects.hash(id, label, language, sampleMimeType, selectionFlags, accessibilityChannel, bitrate, channelCount); }

    public static final class Builder {
        private String id;
        private String label;
        private String language;
        private String sampleMimeType;
        private int selectionFlags;
        private int accessibilityChannel = NO_VALUE;
        private int bitrate = NO_VALUE;
        private int channelCount = NO_VALUE;

        public Builder setId(String id) { this.id = id; return this; }

        public Builder setLabel(String label) { this.label = label; return this; }

        public Builder setLanguage(String language) { this.language = language; return this; }

        public Builder setSampleMimeType(String sampleMimeType) { this.sampleMimeType = sampleMimeType; return this; }

        public Builder setSelectionFlags(int selectionFlags) { this.selectionFlags = selectionFlags; return this; }

        public Builder setAccessibilityChannel(int channel) { this.accessibilityChannel = channel; return this; }

        public Builder setAverageBitrate(int bitrate) { this.bitrate = bitrate; return this; }

        public Builder setChannelCount(int channelCount) { this.channelCount = channelCount; return this; }

        public Format build() { return new Format(this); }
    }
}
