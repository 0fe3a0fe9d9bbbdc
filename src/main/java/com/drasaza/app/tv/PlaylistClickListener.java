package com.drasaza.app.tv;

import android.view.View;

public final class PlaylistClickListener implements View.OnClickListener {
    public final int mode;
    public final Object context;
    /**
     * Plain int fixed at construction; a later rebinding of the row does not update it.
     */
    public final int itemSnapshot;

    public PlaylistClickListener(Object context, int itemSnapshot, int mode) {
        this.mode = mode;
        this.context = context;
        this.itemSnapshot = itemSnapshot;
    }

    @Override
    public final void onClick(View v) {
        // Modes outside 0 and 1 cast the context to SubtitlePanelController.
        switch (mode) {
            case 0:
                MoviePlaylistAdapter.MovieViewHolder.onMovieClicked((MoviePlaylistAdapter.MovieViewHolder)this.context, this.itemSnapshot, v);
                return;
            case 1:
                PlaylistAdapter.EpisodeViewHolder.onEpisodeClicked((PlaylistAdapter.EpisodeViewHolder)this.context, this.itemSnapshot, v);
                return;
            default:
                SubtitlePanelController.onOptionClicked((SubtitlePanelController)this.context, this.itemSnapshot, v);
                return;
        }
    }
}
