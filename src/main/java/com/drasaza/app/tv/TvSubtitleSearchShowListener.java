/*
 * Keeps a subtitle search dialog, its season and episode fields and the catalog result so that
 * setup can run once the dialog shows.
 */
package com.drasaza.app.tv;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public final class TvSubtitleSearchShowListener implements DialogInterface.OnShowListener {

    /**
     * Stored separately from the DialogInterface that onShow receives, so the handler gets both.
     */
    public final AlertDialog dialog;

    public final EditText seasonInput;

    public final EditText episodeInput;

    public final TvSubtitleSearchDialogs dialogs;

    public final SubtitleCatalogResult result;
    public TvSubtitleSearchShowListener(EditText seasonInput, EditText episodeInput, TvSubtitleSearchDialogs dialogs, AlertDialog dialog, SubtitleCatalogResult result) {
        this.dialog = dialog;
        this.seasonInput = seasonInput;
        this.episodeInput = episodeInput;
        this.dialogs = dialogs;
        this.result = result;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        TvSubtitleSearchDialogs.onSubtitleSearchDialogShow(this.dialog, seasonInput, episodeInput, dialogs, result, dialog);
    }
}
