// Stand-in for media3's DefaultTrackSelector (Google's repository can't be reached here): holds the track
// preferences (languages, MIME types, disabled types, overrides) that the app sets.
package androidx.media3.exoplayer.trackselection;

import android.content.Context;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps only a subset of media3's track preferences and applies them to nothing: setParameters
 * stores the value without re-running track selection as media3 does, and the builder's Context is
 * ignored.
 */
public final class DefaultTrackSelector {
    public static final class Parameters {
        public final List<String> preferredAudioLanguages;
        public final List<String> preferredTextLanguages;
        public final List<String> preferredAudioMimeTypes;
        public final int ignoredTextSelectionFlags;
        public final boolean allowVideoNonSeamlessAdaptiveness;
        public final boolean allowInvalidateSelectionsOnRendererCapabilitiesChange;
        public final Set<Integer> disabledTrackTypes;
        public final Map<TrackGroup, TrackSelectionOverride> overrides;

        private Parameters(Builder b) {
            preferredAudioLanguages = Collections.unmodifiableList(new ArrayList<>(b.audioLanguages));
            preferredTextLanguages = Collections.unmodifiableList(new ArrayList<>(b.textLanguages));
            preferredAudioMimeTypes = Collections.unmodifiableList(new ArrayList<>(b.audioMimeTypes));
            ignoredTextSelectionFlags = b.ignoredTextSelectionFlags;
            allowVideoNonSeamlessAdaptiveness = b.allowVideoNonSeamlessAdaptiveness;
            allowInvalidateSelectionsOnRendererCapabilitiesChange = b.allowInvalidate;
            disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(b.disabledTrackTypes));
            overrides = Collections.unmodifiableMap(new HashMap<>(b.overrides));
        }

        public Builder buildUpon() { return new Builder(this); }

        public static final class Builder {
            private List<String> audioLanguages = new ArrayList<>();
            private List<String> textLanguages = new ArrayList<>();
            private List<String> audioMimeTypes = new ArrayList<>();
            private int ignoredTextSelectionFlags;
            private boolean allowVideoNonSeamlessAdaptiveness;
            private boolean allowInvalidate;
            private final Set<Integer> disabledTrackTypes = new HashSet<>();
            private final Map<TrackGroup, TrackSelectionOverride> overrides = new HashMap<>();

            /**
             * The context is ignored here; media3 reads the system captioning language and the
             * display's viewport size from it.
             */
            public Builder(Context context) {}

            private Builder(Parameters p) {
                audioLanguages = new ArrayList<>(p.preferredAudioLanguages);
                textLanguages = new ArrayList<>(p.preferredTextLanguages);
                audioMimeTypes = new ArrayList<>(p.preferredAudioMimeTypes);
                ignoredTextSelectionFlags = p.ignoredTextSelectionFlags;
                allowVideoNonSeamlessAdaptiveness = p.allowVideoNonSeamlessAdaptiveness;
                allowInvalidate = p.allowInvalidateSelectionsOnRendererCapabilitiesChange;
                disabledTrackTypes.addAll(p.disabledTrackTypes);
                overrides.putAll(p.overrides);
            }

            public Builder setPreferredAudioLanguage(String language) { return setPreferredAudioLanguages(language == null ? new String[0] : new String[] {language}); }

            /**
             * Languages are stored exactly as given, where media3 normalizes language codes first.
             */
            public Builder setPreferredAudioLanguages(String... languages) { audioLanguages = new ArrayList<>(Arrays.asList(languages)); return this; }

            public Builder setPreferredTextLanguage(String language) { return setPreferredTextLanguages(language == null || language.isEmpty() ? new String[0] : new String[] {language}); }

            public Builder setPreferredTextLanguages(String... languages) { textLanguages = new ArrayList<>(Arrays.asList(languages)); return this; }

            public Builder setPreferredAudioMimeType(String mimeType) { audioMimeTypes = mimeType == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(mimeType)); return this; }

            public Builder setIgnoredTextSelectionFlags(int flags) { ignoredTextSelectionFlags = flags; return this; }

            public Builder setAllowVideoNonSeamlessAdaptiveness(boolean allow) { allowVideoNonSeamlessAdaptiveness = allow; return this; }

            public Builder setAllowInvalidateSelectionsOnRendererCapabilitiesChange(boolean allow) { allowInvalidate = allow; return this; }

            public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
                if (disabled) disabledTrackTypes.add(trackType); else disabledTrackTypes.remove(trackType);
                return this;
            }

            /** Replaces any override of the same track type with this one. */
            public Builder setOverrideForType(TrackSelectionOverride override) {
                clearOverridesOfType(override.getType());
                overrides.put(override.mediaTrackGroup, override);
                return this;
            }

            public Builder clearOverridesOfType(int trackType) {
                overrides.values().removeIf(o -> o.getType() == trackType);
                return this;
            }

            public Builder clearOverrides() { overrides.clear(); return this; }

            public Parameters build() { return new Parameters(this); }
        }
    }

    private Parameters parameters;

    public DefaultTrackSelector(Context context) { parameters = new Parameters.Builder(context).build(); }

    public Parameters getParameters() { return parameters; }

    public void setParameters(Parameters parameters) { this.parameters = parameters; }

    public void setParameters(Parameters.Builder builder) { this.parameters = builder.build(); }

    public Parameters.Builder buildUponParameters() { return parameters.buildUpon(); }
}
