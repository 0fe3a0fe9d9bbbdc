/*
 * One dialog click listener shared by three owners of different types; the owner is kept as Object
 * and cast per kind, and the dialog and clicked button index are passed along.
 */
package com.drasaza.app.tv;

import android.content.DialogInterface;

// Forwards a dialog button click to the owner handler chosen by kind.
public final class DialogButtonClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Must match kind: 0 needs a TorboxTvPlayerActivity, 1 a TvPlaybackDisplayController, any
     * other a TvPlaybackNavigator, or the cast throws ClassCastException on click.
     */
    public final Object owner;

    public DialogButtonClickListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                TorboxTvPlayerActivity.onExitConfirmClick((TorboxTvPlayerActivity) owner, dialog, which);
                break;
            case 1:
                TvPlaybackDisplayController.onNightModeChosen((TvPlaybackDisplayController) owner, dialog, which);
                break;
            case 2:
            default:
                TvPlaybackNavigator.onPickTypeChosen((TvPlaybackNavigator) owner, dialog, which);
                break;
        }
    }
}
