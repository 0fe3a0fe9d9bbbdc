package com.drasaza.app.tv;

public final class TvUpNextControllerKt {
    private static final long UP_NEXT_MIN_DURATION_MS = 5 * 60 * 1000L;
    private static final long UP_NEXT_THRESHOLD_MS = 25_000L;
    private static final long UP_NEXT_TICK_MS = 500L;
}
