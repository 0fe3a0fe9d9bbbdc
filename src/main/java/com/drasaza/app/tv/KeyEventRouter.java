/*
 * Passes a view's key events to a handler chosen by kind and returns its result, so Android knows
 * whether the key was consumed.
 */
package com.drasaza.app.tv;

import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class KeyEventRouter implements View.OnKeyListener {

    public final int kind;
    public final Object target;

    public KeyEventRouter(final Object o, final int n) {
        this.kind = n;
        this.target = o;
    }

    @Override
    public final boolean onKey(final View view, final int n, final KeyEvent keyEvent) {
        switch (this.kind) {
            // This branch covers every kind other than 0 and 1, so for those kinds the target must
            // be a TvPlaylistFocusNavigator.
            default:
                return TvPlaylistFocusNavigator.handlePlaylistKey((TvPlaylistFocusNavigator) this.target, view, n, keyEvent);
            case 1:
                return TvIptvGuidePickers.onCategoryListKeyDown((RecyclerView) this.target, view, n, keyEvent);
            case 0:
                return TorboxTvPlayerActivity.onPlayerKey((TorboxTvPlayerActivity) this.target, view, n, keyEvent);
        }
    }
}
