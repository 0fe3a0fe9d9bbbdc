/*
 * One listener type for three live-dock buttons: record (0), previous channel (1) and next channel
 * (any other kind).
 */
package com.drasaza.app.tv;

import android.view.View;

// Forwards a dock button click to the styler action chosen by kind.
public final class TvLiveDockClickListener implements View.OnClickListener {
    public final int kind;
    public final TvLiveDockStyler styler;

    public TvLiveDockClickListener(TvLiveDockStyler styler, int kind) {
        this.kind = kind;
        this.styler = styler;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // Unlike the activity listeners, these are instance calls on the styler, so a null
                // styler throws NullPointerException on click.
                styler.onRecordClicked(view);
                break;
            case 1:
                styler.onPrevChannelClicked(view);
                break;
            case 2:
            default:
                styler.onNextChannelClicked(view);
                break;
        }
    }
}
