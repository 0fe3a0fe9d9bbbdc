package com.drasaza.app.tv;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public final class TvSubtitleSearchShowListener implements DialogInterface.OnShowListener {

    public final AlertDialog dialog;

    public final EditText queryInput;

    public final EditText languageInput;

    public final TvSubtitleSearchDialogs fragment;

    public final SubtitleCatalogResult result;
    public TvSubtitleSearchShowListener(EditText queryInput, EditText languageInput, TvSubtitleSearchDialogs fragment, AlertDialog dialog, SubtitleCatalogResult result) {
        this.dialog = dialog;
        this.queryInput = queryInput;
        this.languageInput = languageInput;
        this.fragment = fragment;
        this.result = result;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        TvSubtitleSearchDialogs.onSubtitleSearchDialogShow(this.dialog, queryInput, languageInput, fragment, result, dialog);
    }
}
