/*
 * Holds the context of one playback attempt until its two URLs are resolved; invoke then hands
 * that context and both URLs to the navigator's static playResolvedUrls.
 */
package com.drasaza.app.tv;

public final class TvPlaybackNavigatorInvoker implements z2.p_2 {

    public final TvPlaybackNavigator navigator;

    public final AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt attempt;

    public final PlaybackItem originalItem;

    public final PlaybackPayload payload;

    /**
     * Passed on unchanged; no unit conversion or bound check happens in this class.
     */
    public final int timeoutMs;

    public final boolean moveToNext;
    public TvPlaybackNavigatorInvoker(TvPlaybackNavigator navigator, AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt attempt, PlaybackPayload payload, int timeoutMs, boolean moveToNext, PlaybackItem originalItem) {
        this.navigator = navigator;
        this.attempt = attempt;
        this.originalItem = originalItem;
        this.payload = payload;
        this.timeoutMs = timeoutMs;
        this.moveToNext = moveToNext;
    }

    @Override
    public final Object invoke(Object realUrl, Object playableUrl) {
        return TvPlaybackNavigator.playResolvedUrls(navigator, attempt, originalItem, payload, timeoutMs, moveToNext, (String) realUrl, (String) playableUrl);
    }
}
