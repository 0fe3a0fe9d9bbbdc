// Stand-in for media3's MergingMediaSource (Google's repository can't be reached here): plays several sources
// (e.g. separate video and audio) together; the stand-in player opens each of them.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import java.util.Arrays;
import java.util.List;

public final class MergingMediaSource implements MediaSource {
    private final boolean adjustPeriodTimeOffsets;
    private final boolean clipDurations;
    private final List<MediaSource> mediaSources;

    public MergingMediaSource(MediaSource... mediaSources) { this(false, false, mediaSources); }

    public MergingMediaSource(boolean adjustPeriodTimeOffsets, boolean clipDurations, MediaSource... mediaSources) {
        this.adjustPeriodTimeOffsets = adjustPeriodTimeOffsets;
        this.clipDurations = clipDurations;
        this.mediaSources = Arrays.asList(mediaSources);
    }

    @Override
    public MediaItem getMediaItem() { return mediaSources.isEmpty() ? MediaItem.EMPTY : mediaSources.get(0).getMediaItem(); }

    public List<MediaSource> getMediaSources() { return mediaSources; }

    /** Whether the merged duration is the shortest of the sources' durations. */
    public boolean getClipDurations() { return clipDurations; }
}
