// Stand-in for media3's Tracks (Google's repository can't be reached here): the player's track groups and selection.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    private final List<Group> groups;

    /**
     * The list is wrapped, not copied, so later changes to it show through; media3's Tracks keeps
     * an immutable copy.
     */
    public Tracks(List<Group> groups) { this.groups = Collections.unmodifiableList(groups); }

    public List<Group> getGroups() { return groups; }

    public boolean isEmpty() { return groups.isEmpty(); }

    public boolean containsType(int trackType) {
        for (Group g : groups) if (g.type == trackType) return true;
        return false;
    }

    public static final class Group {
        public final int length;
        public final int type;
        private final TrackGroup mediaTrackGroup;
        private final boolean[] supported;
        private final boolean[] selected;

        /**
         * adaptiveSupported is ignored, and there is no length check: media3 keeps the flag and
         * throws IllegalArgumentException when the array lengths differ from the group's.
         */
        public Group(TrackGroup mediaTrackGroup, boolean adaptiveSupported, int[] trackSupport, boolean[] trackSelected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.length = mediaTrackGroup.length;
            this.type = mediaTrackGroup.type;
            this.supported = new boolean[length];
            for (int i = 0; i < length; i++) supported[i] = trackSupport[i] == 4; // C.FORMAT_HANDLED
            this.selected = trackSelected.clone();
        }

        public TrackGroup getMediaTrackGroup() { return mediaTrackGroup; }

        public Format getTrackFormat(int trackIndex) { return mediaTrackGroup.getFormat(trackIndex); }

        public boolean isTrackSupported(int trackIndex) { return supported[trackIndex]; }

        public boolean isTrackSelected(int trackIndex) { return selected[trackIndex]; }

        public boolean isSelected() {
            for (boolean s : selected) if (s) return true;
            return false;
        }
    }
}
