/*
 * One listener class serves four buttons of the torrent player activity. Each instance fixes an
 * activity and a kind code at construction, and every click passes that activity and the clicked
 * view to one static handler.
 */
package com.drasaza.app.tv;

import android.view.View;

// Forwards a click to the activity handler chosen by kind.
public final class AndroidTvTorrentClickListener implements View.OnClickListener {
    /**
     * 0 selects the VLC button handler, 1 the external player, 2 the gallery, and 3
     * picture-in-picture.
     */
    public final int kind;
    public final AndroidTvTorrentPlayerActivity activity;

    public AndroidTvTorrentClickListener(AndroidTvTorrentPlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                AndroidTvTorrentPlayerActivity.onVlcButtonClick(activity, view);
                break;
            case 1:
                AndroidTvTorrentPlayerActivity.onExternalButtonClick(activity, view);
                break;
            case 2:
                AndroidTvTorrentPlayerActivity.onGalleryButtonClick(activity, view);
                break;
            // Kind 3 and any unmatched code both reach the picture-in-picture handler, so an
            // out-of-range kind still runs that handler.
            case 3:
            default:
                AndroidTvTorrentPlayerActivity.onPictureInPictureButtonClick(activity, view);
                break;
        }
    }
}
