/*
 * Packs thirteen unrelated single-argument conversions into one function object, chosen by the
 * index fixed at construction. invoke casts its argument to the type the chosen target expects.
 * Passing the wrong type for an index therefore throws ClassCastException when invoke is called,
 * not when the code is compiled.
 */
package com.drasaza.app.tv;

import org.json.JSONObject;

public final class MultiFunction1 implements functions.OneArgFunction {
    /**
     * Values 0 to 11 each map to their own case; every other value, including negatives, reads a
     * JSON entry.
     */
    public final int index;

    public MultiFunction1(int index) {
        this.index = index;
    }

    @Override // functions.OneArgFunction
    public final Object invoke(Object obj) {
        switch (this.index) {
            case 0:
                return SkipSegmentHttpClient.mapPresentation((addons.AddonPresentation) obj);
            case 1:
                return SpeechFeatureTap.describeSegment((SpeechFeatureTap.Segment) obj);
            case 2:
                return SpeechFeatureTap.summarizeSegment((SpeechFeatureTap.Segment) obj);
            case 3:
                return AndroidTvTorrentPlayerActivity.selectEpisodeLabel((GuideEpisode) obj);
            case 4:
                return AndroidTvTorrentPlayerActivity.selectEpisodeKey((GuideEpisode) obj);
            case 5:
                // Cases 5, 6, 7 and 11 all take a Throwable, so a wrong index among them raises no
                // cast error but silently routes to a different handler.
                return AndroidTvTorrentPlayerActivity$playbackListener$1.unwrapCause((Throwable) obj);
            case 6:
                return IptvLiveLoadErrorPolicy.unwrapCause((Throwable) obj);
            case 7:
                return IptvLoadErrorPolicyKt.mapThrowable((Throwable) obj);
            case 8:
                return PlaylistNavigationMapsKt.mapIndex((Integer) obj);
            case 9:
                return StreamBadgeSvgKt.replaceToken((svg.SvgToken) obj);
            case 10:
                return TvDockIdentityPresenter.formatLongTag((DockFormatTags.Tag) obj);
            case 11:
                return TvPlaybackRecoveryStore.mapRecoveryError((Throwable) obj);
            default:
                return TvPlaybackRecoveryStore.readEntry((JSONObject) obj);
        }
    }
}
