package com.drasaza.app.tv;

import android.view.View;

public final class UnifiedMenuClickListener implements View.OnClickListener {
    public final int mode;
    public final UnifiedMenuController view;
    public final int section;

    public UnifiedMenuClickListener(UnifiedMenuController view, int section, int mode) {
        this.mode = mode;
        this.view = view;
        this.section = section;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                UnifiedMenuController.onTabClicked(this.view, this.section, v);
                return;
            default:
                UnifiedMenuController.onRowClicked(this.view, this.section, v);
                return;
        }
    }
}
