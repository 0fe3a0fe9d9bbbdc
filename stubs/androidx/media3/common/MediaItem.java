// Stand-in for media3's MediaItem (Google's repository can't be reached here): uri, MIME type and metadata.
package androidx.media3.common;

import android.net.Uri;

/**
 * No equals or hashCode is defined, so two items built alike compare unequal; media3's MediaItem
 * compares its fields.
 */
public final class MediaItem {
    public static final MediaItem EMPTY = new Builder().build();

    public final String mediaId;
    /** The item's uri and MIME type; null when no uri was set. */
    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;

    private MediaItem(Builder b) {
        mediaId = b.mediaId;
        localConfiguration = b.uri == null ? null : new LocalConfiguration(b.uri, b.mimeType);
        mediaMetadata = b.mediaMetadata;
    }

    public static MediaItem fromUri(String uri) { return new Builder().setUri(uri).build(); }

    public static MediaItem fromUri(Uri uri) { return new Builder().setUri(uri).build(); }

    public Builder buildUpon() {
        Builder b = new Builder().setMediaId(mediaId).setMediaMetadata(mediaMetadata);
        if (localConfiguration != null) b.setUri(localConfiguration.uri).setMimeType(localConfiguration.mimeType);
        return b;
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;

        LocalConfiguration(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }
    }

    public static final class Builder {
        private String mediaId = "";
        private Uri uri;
        private String mimeType;
        private MediaMetadata mediaMetadata = MediaMetadata.EMPTY;

        public Builder setMediaId(String mediaId) { this.mediaId = mediaId; return this; }

        public Builder setUri(String uri) { this.uri = uri == null ? null : Uri.parse(uri); return this; }

        public Builder setUri(Uri uri) { this.uri = uri; return this; }

        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) { this.mediaMetadata = mediaMetadata; return this; }

        public MediaItem build() { return new MediaItem(this); }
    }
}
