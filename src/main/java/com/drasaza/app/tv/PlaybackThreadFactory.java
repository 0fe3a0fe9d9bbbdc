/*
 * Supplies threads for an executor or similar consumer by handing each Runnable to
 * TvPlaybackRecoveryStore.newWorkerThread.
 */
package com.drasaza.app.tv;

import java.util.concurrent.ThreadFactory;

public final class PlaybackThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        return TvPlaybackRecoveryStore.newWorkerThread(r);
    }
}
