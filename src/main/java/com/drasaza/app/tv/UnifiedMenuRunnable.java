package com.drasaza.app.tv;

public final class UnifiedMenuRunnable implements Runnable {
    public final int mode;
    public final UnifiedMenuController view;

    public UnifiedMenuRunnable(UnifiedMenuController view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                UnifiedMenuController.focusFirstRow(this.view);
                return;
            case 1:
                UnifiedMenuController.dismissMenu(this.view);
                return;
            default:
                UnifiedMenuController.refreshRows(this.view);
                return;
        }
    }
}
