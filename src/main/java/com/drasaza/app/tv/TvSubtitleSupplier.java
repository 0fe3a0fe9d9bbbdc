/*
 * Wraps three subtitle controller calls as a no-argument supplier: auto-sync from the menu (0),
 * show the sync overlay (1), or read the player position in milliseconds (any other kind).
 */
package com.drasaza.app.tv;

// Supplies a value from the subtitle controller, chosen by kind.
public final class TvSubtitleSupplier implements z2.a_2 {
    public final int kind;
    public final TvSubtitleController controller;

    public TvSubtitleSupplier(TvSubtitleController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                return TvSubtitleController.runAutoSyncFromMenu(controller);
            case 1:
                return TvSubtitleController.showSyncOverlayFromMenu(controller);
            case 2:
            default:
                return TvSubtitleController.getPlayerPositionMs(controller);
            }
        }
    }
