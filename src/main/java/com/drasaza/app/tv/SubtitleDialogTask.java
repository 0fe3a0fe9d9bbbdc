/*
 * Runnable that passes the activity, both dialog inputs, the dialog and a subtitle catalog result
 * to applySubtitleDialogInput in a single call.
 */
package com.drasaza.app.tv;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Also serves as the owner for DialogShowListener kind 0 and as the target for EditorActionRouter
 * kind 0, so those listeners get the same captured inputs.
 */
public final class SubtitleDialogTask implements Runnable {
    public final TorboxTvPlayerActivity activity;
    public final TorboxTvPlayerActivity.SubtitleCatalogResult catalogResult;
    public final AlertDialog dialog;
    public final EditText primaryInput;
    public final EditText secondaryInput;

    public SubtitleDialogTask(final TorboxTvPlayerActivity activity,
            final EditText primaryInput, final EditText secondaryInput, final AlertDialog dialog,
            final TorboxTvPlayerActivity.SubtitleCatalogResult catalogResult) {
        this.activity = activity;
        this.primaryInput = primaryInput;
        this.secondaryInput = secondaryInput;
        this.dialog = dialog;
        this.catalogResult = catalogResult;
    }

    @Override
    public final void run() {
        TorboxTvPlayerActivity.applySubtitleDialogInput(this.activity, this.primaryInput, this.secondaryInput, this.dialog, this.catalogResult);
    }
}
