package com.drasaza.app.tv;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.j_2;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final int kind;

    public final j_2 dialog;
    public final Object owner;
    public final EditText input;

    public DialogShowListener(j_2 dialog, SubtitleDialogTask task, EditText input) {
        this.kind = 0;
        this.dialog = dialog;
        this.owner = task;
        this.input = input;
    }

    public DialogShowListener(EditText input, j_2 dialog, TvIptvGuideOverlayBuilder owner) {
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
            TvIptvGuideOverlayBuilder.onJumpDialogShow(
                    dialog, input, (TvIptvGuideOverlayBuilder) owner, dialogInterface);
        }
    }
}
