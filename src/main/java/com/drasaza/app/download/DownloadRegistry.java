/*
 * Holds one process-wide map from string keys to the byte counts of running downloads. getLive on
 * the INSTANCE singleton returns that shared map itself, so callers add, read and remove entries
 * on it directly.
 */
package com.drasaza.app.download;

import java.util.concurrent.ConcurrentHashMap;

public final class DownloadRegistry {
    public static final DownloadRegistry INSTANCE;
    private static final ConcurrentHashMap<String, Live> live;

    // Byte counts of a download that is still running.
    public static final class Live {
        /**
         * Volatile makes each write visible to other threads, but bytes and total are set
         * separately, so a reader can see one updated before the other.
         */
        private volatile long bytes;
        private volatile long total;
        public Live(long bytes, long total) {
            this.bytes = bytes; this.total = total;
        }
        public final long getBytes() { return this.bytes; }
        public final long getTotal() { return this.total; }
        public final void setBytes(long bytes) { this.bytes = bytes; }
        public final void setTotal(long total) { this.total = total; }
    }

    static {
        INSTANCE = new DownloadRegistry();
        live = new ConcurrentHashMap<>();
    }
    private DownloadRegistry() {}
    public final ConcurrentHashMap<String, Live> getLive() { return live; }
}
