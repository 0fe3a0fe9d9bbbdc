/*
 * Binds an activity and a stored position so a video-index lookup can run later with no arguments;
 * kind 0 looks up by title and any other kind by unique key.
 */
package com.drasaza.app.tv;

// Passes an index to the activity action chosen by kind.
public final class AndroidTvTorrentIndexSupplier implements z2.a_2 {
    public final int kind;
    public final int position;
    public final AndroidTvTorrentPlayerActivity activity;

    public AndroidTvTorrentIndexSupplier(AndroidTvTorrentPlayerActivity activity, int position, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0:
                return AndroidTvTorrentPlayerActivity.findVideoIndexByTitle(activity, position);
            case 1:
            default:
                return AndroidTvTorrentPlayerActivity.findVideoIndexByUniqueKey(activity, position);
        }
    }
}
