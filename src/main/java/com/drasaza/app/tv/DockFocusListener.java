package com.drasaza.app.tv;

import android.view.View;

public final class DockFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final TvControlsDockController controller;

    public DockFocusListener(TvControlsDockController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Only mode 0 counts as primary; any other value is treated as a secondary button.
        switch (mode) {
            case 0:
                TvControlsDockController.onPrimaryButtonFocusChanged(this.controller, v, hasFocus);
                return;
            default:
                TvControlsDockController.onSecondaryButtonFocusChanged(this.controller, v, hasFocus);
                return;
        }
    }
}
