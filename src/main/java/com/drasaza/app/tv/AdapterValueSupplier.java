/*
 * Packs a target object and a mode number into one IptvZapFailureCallback, so a caller can later
 * ask for a value through a() without knowing which handler answers. The mode picks one of six
 * static handlers, and the handler's result is returned unchanged.
 */
package com.drasaza.app.tv;

import functions.IptvZapFailureCallback;

public final class AdapterValueSupplier implements IptvZapFailureCallback {
    public final int mode;
    public final Object context;

    public AdapterValueSupplier(Object context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final Object a() {
        // Any mode other than 0 to 4, negative ones included, reaches the default branch; a
        // context of the wrong type for its mode fails with ClassCastException only when a() runs,
        // not at construction.
        switch (mode) {
            case 0:
                return PlaylistAdapter.notifyItemsChanged((PlaylistAdapter)this.context);
            case 1:
                return SubtitlePanelController.dismissPanel((SubtitlePanelController)this.context);
            case 2:
                return TorboxTvPlayerActivity.closeSearch((TorboxTvPlayerActivity)this.context);
            case 3:
                return TvIptvTuneController.retune((TvIptvTuneController)this.context);
            case 4:
                return TvSubtitleSourcesController.buildSourceRows((TvSubtitleSourcesController)this.context);
            default:
                return UnifiedMenuController.RowBuilder.runOkAction((UnifiedMenuController.OkAction)this.context);
        }
    }
}
