package com.drasaza.app.tv;

import android.content.DialogInterface;

import java.util.List;

/**
 * Dialog click listener that hands the activity, the captured item list, the dialog and the
 * clicked position to the source or episode handler on TorboxTvPlayerActivity, picked by kind.
 */
public final class TorboxPlayerDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final TorboxTvPlayerActivity activity;
    public final List items;

    public TorboxPlayerDialogListener(TorboxTvPlayerActivity torboxTvPlayerActivity, List list, int kind) {
        this.kind = kind;
        this.activity = torboxTvPlayerActivity;
        this.items = list;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kind 0 picks the source handler, and every other value picks the episode one. The
        // position which is passed on without any check against items.
        switch (this.kind) {
            case 0:
                TorboxTvPlayerActivity.onSourceDialogItemClicked(this.activity, this.items, dialogInterface, which);
                return;
            default:
                TorboxTvPlayerActivity.onEpisodeDialogItemClicked(this.activity, this.items, dialogInterface, which);
                return;
        }
    }
}
