package com.drasaza.app.tv;

/**
 * Runnable that applies a stored row to the guide controller: kind 0 calls requestFocusOnRow, and
 * every other kind calls focusRowAt. The row is passed unchanged, with no range check done here.
 */
public final class IptvGuideOffsetTask implements Runnable {
    public final int kind;
    public final TvIptvGuideController controller;
    public final int row;

    public IptvGuideOffsetTask(TvIptvGuideController tvIptvGuideController, int row, int kind) {
        this.kind = kind;
        this.controller = tvIptvGuideController;
        this.row = row;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                TvIptvGuideController.requestFocusOnRow(this.controller, this.row);
                return;
            default:
                TvIptvGuideController.focusRowAt(this.controller, this.row);
                return;
        }
    }
}
