package com.drasaza.app.tv;

import android.view.View;

public final class UnifiedMenuClickListener implements View.OnClickListener {
    public final int mode;
    public final UnifiedMenuController controller;
    public final int index;

    public UnifiedMenuClickListener(UnifiedMenuController controller, int index, int mode) {
        this.mode = mode;
        this.controller = controller;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        // Mode 0 treats the index as a tab; any other mode treats it as a row.
        switch (mode) {
            case 0:
                UnifiedMenuController.onTabClicked(this.controller, this.index, v);
                return;
            default:
                UnifiedMenuController.onRowClicked(this.controller, this.index, v);
                return;
        }
    }
}
