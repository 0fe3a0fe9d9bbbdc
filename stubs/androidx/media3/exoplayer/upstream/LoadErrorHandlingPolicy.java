// Stand-in for media3's LoadErrorHandlingPolicy (Google's repository can't be reached here): whether and when
// the player retries a failed load.
package androidx.media3.exoplayer.upstream;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import java.io.IOException;

public interface LoadErrorHandlingPolicy {
    final class LoadErrorInfo {
        public final LoadEventInfo loadEventInfo;
        public final MediaLoadData mediaLoadData;
        public final IOException exception;
        public final int errorCount;

        public LoadErrorInfo(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException exception, int errorCount) {
            this.loadEventInfo = loadEventInfo;
            this.mediaLoadData = mediaLoadData;
            this.exception = exception;
            this.errorCount = errorCount;
        }
    }

    /** Delay before the next retry, or C.TIME_UNSET when the error is fatal. */
    long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo);

    int getMinimumLoadableRetryCount(int dataType);
}
