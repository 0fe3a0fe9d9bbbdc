// Stand-in for media3's MediaSource (Google's repository can't be reached here): what the player loads for an item.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public interface MediaSource {
    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);

        Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy);
    }

    MediaItem getMediaItem();
}
