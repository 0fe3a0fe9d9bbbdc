/*
 * Runs a button-setup step when a dialog appears, letting one class serve the activity's action
 * dialog (kind 0) and the subtitle search dialogs (any other kind).
 */
package com.drasaza.app.tv;

import android.content.DialogInterface;

import androidx.appcompat.widget.AppCompatButton;

// Handles a dialog being shown, forwarding to the owner chosen by kind.
public final class TorboxDialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    /**
     * The same button is handed to whichever handler runs, together with the dialog that was just
     * shown.
     */
    public final AppCompatButton button;

    public TorboxDialogShowListener(AppCompatButton button, int kind) {
        this.kind = kind;
        this.button = button;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (kind) {
            case 0:
                TorboxTvPlayerActivity.onActionDialogShow(button, dialogInterface);
                break;
            case 1:
            default:
                TvSubtitleSearchDialogs.onButtonDialogShow(button, dialogInterface);
                break;
        }
    }
}
