// Stand-in for media3's MediaMetadata (Google's repository can't be reached here): the fields the app sets.
package androidx.media3.common;

/**
 * Unlike media3's MediaMetadata, no equals is defined, so two alike builds compare unequal.
 */
public final class MediaMetadata {
    public static final MediaMetadata EMPTY = new Builder().build();

    public final CharSequence title;
    public final CharSequence artist;
    public final CharSequence description;

    private MediaMetadata(Builder b) {
        title = b.title;
        artist = b.artist;
        description = b.description;
    }

    public static final class Builder {
        private CharSequence title;
        private CharSequence artist;
        private CharSequence description;

        public Builder setTitle(CharSequence title) { this.title = title; return this; }

        public Builder setArtist(CharSequence artist) { this.artist = artist; return this; }

        public Builder setDescription(CharSequence description) { this.description = description; return this; }

        public MediaMetadata build() { return new MediaMetadata(this); }
    }
}
