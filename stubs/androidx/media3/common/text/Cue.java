// Stand-in for media3's Cue (Google's repository can't be reached here): one subtitle cue's text.
package androidx.media3.common.text;

public final class Cue {
    public final CharSequence text;

    private Cue(CharSequence text) { this.text = text; }

    public Builder buildUpon() { return new Builder().setText(text); }

    public static final class Builder {
        private CharSequence text;

        public Builder setText(CharSequence text) { this.text = text; return this; }

        public CharSequence getText() { return text; }

        public Cue build() { return new Cue(text); }
    }
}
