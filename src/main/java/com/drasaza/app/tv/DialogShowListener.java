/*
 * Passes a dialog's show event to one of two static handlers, together with the dialog, the
 * EditText and an owner captured at construction.
 */
package com.drasaza.app.tv;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    /**
     * The SubtitleDialogTask constructor sets this to 0 and the TvIptvGuideOverlayBuilder
     * constructor sets it to 1, so onShow's else branch only ever sees kind 1.
     */
    public final int kind;

    public final AlertDialog dialog;
    public final Object owner;
    public final EditText input;

    public DialogShowListener(AlertDialog dialog, SubtitleDialogTask task, EditText input) {
        this.kind = 0;
        this.dialog = dialog;
        this.owner = task;
        this.input = input;
    }

    public DialogShowListener(EditText input, AlertDialog dialog, TvIptvGuideOverlayBuilder owner) {
        this.kind = 1;
        this.dialog = dialog;
        this.input = input;
        this.owner = owner;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        if (this.kind == 0) {
            TorboxTvPlayerActivity.onSubtitleDialogShow(
                    dialog, (SubtitleDialogTask) owner, input, dialogInterface);
        } else {
            // The argument order differs from the kind 0 call, because input comes before owner
            // here.
            TvIptvGuideOverlayBuilder.onJumpDialogShow(
                    dialog, input, (TvIptvGuideOverlayBuilder) owner, dialogInterface);
        }
    }
}
