/*
 * Routes a view click to one of three static handlers, carrying an owner object, an item and a
 * list position captured when the listener was created. Both objects are stored untyped and cast
 * only on click. A mismatch between the mode and the stored types therefore surfaces as
 * ClassCastException when the user clicks.
 */
package com.drasaza.app.tv;

import android.view.View;

public final class PickerClickListener implements View.OnClickListener {
    public final Object first;
    public final Object second;
    public final int mode;
    public final int position;

    /**
     * Mode 0 goes to the subtitle category handler, 1 to the IPTV label handler, and any other
     * value to the movie playlist handler.
     */
    public PickerClickListener(Object obj, int position, Object obj2, int mode) {
        this.mode = mode;
        this.first = obj;
        this.position = position;
        this.second = obj2;
    }

    /**
     * Fixes mode 1; unlike the other two branches, that handler receives the entry before the
     * position.
     */
    public PickerClickListener(IptvListPickerAdapter iptvListPickerAdapter, IptvListEntry iptvListEntry, int position) {
        this.mode = 1;
        this.first = iptvListPickerAdapter;
        this.second = iptvListEntry;
        this.position = position;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                SubtitlePanelController.onCategoryClick((SubtitlePanelController) this.first, this.position, (SubtitlePanelController.Category) this.second, view);
                return;
            case 1:
                IptvListPickerAdapter.onLabelClick((IptvListPickerAdapter) this.first, (IptvListEntry) this.second, this.position, view);
                return;
            default:
                TvPlaylistOverlayController.onMovieClick((TvPlaylistOverlayController) this.first, this.position, (MoviePlaylistAdapter) this.second, view);
                return;
        }
    }
}
