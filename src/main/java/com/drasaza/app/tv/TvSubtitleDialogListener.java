package com.drasaza.app.tv;

import android.content.DialogInterface;

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.ArrayList;

/**
 * Dialog click listener whose mode is fixed by the constructor used. The builder constructor sets
 * mode 0 and sends clicks to onSourcePicked on TvIptvGuideOverlayBuilder. The track selector
 * constructor sets mode 1 and sends them to TvSubtitleController.onSubtitleTrackPicked. The owner
 * field holds either type, and because only these two constructors exist, mode and owner always
 * agree.
 */
public final class TvSubtitleDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object owner;
    public final ArrayList items;

    public TvSubtitleDialogListener(TvIptvGuideOverlayBuilder owner, ArrayList items) {
        this.mode = 0;
        this.owner = owner;
        this.items = items;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                TvIptvGuideOverlayBuilder.onSourcePicked((TvIptvGuideOverlayBuilder) this.owner, this.items, dialogInterface, which);
                return;
            default:
                TvSubtitleController.onSubtitleTrackPicked(this.items, (DefaultTrackSelector) this.owner, dialogInterface, which);
                return;
        }
    }

    public TvSubtitleDialogListener(ArrayList items, DefaultTrackSelector trackSelector) {
        this.mode = 1;
        this.owner = trackSelector;
        this.items = items;
    }
}
