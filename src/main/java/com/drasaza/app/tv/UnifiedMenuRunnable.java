package com.drasaza.app.tv;

public final class UnifiedMenuRunnable implements Runnable {
    public final int mode;
    public final UnifiedMenuController controller;

    public UnifiedMenuRunnable(UnifiedMenuController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void run() {
        // Only mode 1 dismisses; 0 focuses and every other value refreshes the rows.
        switch (mode) {
            case 0:
                UnifiedMenuController.focusFirstRow(this.controller);
                return;
            case 1:
                UnifiedMenuController.dismissMenu(this.controller);
                return;
            default:
                UnifiedMenuController.refreshRows(this.controller);
                return;
        }
    }
}
