package com.drasaza.app.tv;

import android.view.View;

public final class MovieFocusListener implements View.OnFocusChangeListener {
    /**
     * Final and captured at construction, so it keeps the index it was created with even if the
     * holder is later rebound.
     */
    public final int index;
    public final MoviePlaylistAdapter.MovieViewHolder holder;

    public MovieFocusListener(MoviePlaylistAdapter.MovieViewHolder holder, int index) {
        this.index = index;
        this.holder = holder;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        MoviePlaylistAdapter.MovieViewHolder.onPosterFocusChanged(index, holder, v, hasFocus);
    }
}
