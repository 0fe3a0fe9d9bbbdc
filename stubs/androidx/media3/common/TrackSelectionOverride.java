// Stand-in for media3's TrackSelectionOverride (Google's repository can't be reached here): a forced track choice.
package androidx.media3.common;

import java.util.ArrayList;
import java.util.List;

public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    public final List<Integer> trackIndices;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) {
        this(mediaTrackGroup, java.util.Collections.singletonList(trackIndex));
    }

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, List<Integer> trackIndices) {
        this.mediaTrackGroup = mediaTrackGroup;
        this.trackIndices = new ArrayList<>(trackIndices);
    }

    public int getType() { return mediaTrackGroup.type; }
}
