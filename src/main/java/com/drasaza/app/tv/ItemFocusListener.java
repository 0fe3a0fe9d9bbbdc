package com.drasaza.app.tv;

import android.view.View;

public final class ItemFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final Object context;
    public final Object item;

    public ItemFocusListener(Object context, Object item, int mode) {
        this.mode = mode;
        this.context = context;
        this.item = item;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (mode) {
            case 0:
                MoviePlaylistAdapter.MovieViewHolder.onMovieFocusChanged((MoviePlaylistAdapter.MovieViewHolder)this.context, (PlaybackItem)this.item, v, hasFocus);
                return;
            case 1:
                PlaylistAdapter.EpisodeViewHolder.onEpisodeFocusChanged((PlaylistAdapter.EpisodeViewHolder)this.context, (PlaybackItem)this.item, v, hasFocus);
                return;
            default:
                // In the default branch the roles swap: context holds the channel and item holds
                // the view holder, the reverse of modes 0 and 1, where context is the holder.
                StremioTvGuideAdapter.onChannelFocusChanged((StremioTvGuideChannel)this.context, (StremioTvGuideAdapter.ViewHolder)this.item, v, hasFocus);
                return;
        }
    }
}
