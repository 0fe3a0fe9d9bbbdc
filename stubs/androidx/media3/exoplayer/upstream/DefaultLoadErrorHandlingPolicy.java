// Stand-in for media3's DefaultLoadErrorHandlingPolicy (Google's repository can't be reached here): missing files
// and unrecognized formats are fatal; other errors retry after (errorCount - 1) s, at most 5 s.
package androidx.media3.exoplayer.upstream;

import androidx.media3.common.C;
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;
import java.io.FileNotFoundException;

public class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {
    public static final int DEFAULT_MIN_LOADABLE_RETRY_COUNT = 3;

    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        Throwable e = loadErrorInfo.exception;
        if (e instanceof FileNotFoundException || e instanceof UnrecognizedInputFormatException) return C.TIME_UNSET;
        return Math.min((loadErrorInfo.errorCount - 1) * 1000L, 5000L);
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) { return DEFAULT_MIN_LOADABLE_RETRY_COUNT; }
}
