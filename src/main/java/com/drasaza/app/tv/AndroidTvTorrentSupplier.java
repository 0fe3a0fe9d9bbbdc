/*
 * Each instance produces one value from the torrent player activity on request: the kind fixed at
 * construction selects one of nine static getters, and a() returns whatever that getter returns.
 * Several instances with different kinds can share one activity.
 */
package com.drasaza.app.tv;

// Supplies a value from the activity, chosen by kind.
public final class AndroidTvTorrentSupplier implements z2.a_2 {
    public final int kind;
    public final AndroidTvTorrentPlayerActivity activity;

    public AndroidTvTorrentSupplier(AndroidTvTorrentPlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0:
                return AndroidTvTorrentPlayerActivity.getCommands(activity);
            case 1:
                return AndroidTvTorrentPlayerActivity.getMkvUnsupportMessage(activity);
            case 2:
                return AndroidTvTorrentPlayerActivity.getActionCallbacks(activity);
            case 3:
                return AndroidTvTorrentPlayerActivity.getData(activity);
            case 4:
                return AndroidTvTorrentPlayerActivity.getAsterCommands(activity);
            case 5:
                return AndroidTvTorrentPlayerActivity.getPlaybackCommandCallbacks(activity);
            case 6:
                return AndroidTvTorrentPlayerActivity.getCaptionCommands(activity);
            case 7:
                return AndroidTvTorrentPlayerActivity.getAudioSubtitleCommands(activity);
            // Kind 8 and every unlisted code fall to the adjustment commands getter.
            case 8:
            default:
                return AndroidTvTorrentPlayerActivity.getAdjustmentCommands(activity);
            }
        }
    }
