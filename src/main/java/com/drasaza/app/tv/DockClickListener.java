package com.drasaza.app.tv;

import android.view.View;

public final class DockClickListener implements View.OnClickListener {
    public final int mode;
    public final TvControlsDockController context;

    public DockClickListener(TvControlsDockController context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        // Sixteen handlers map to modes 0 to 15; the guide handler sits in default, so any number
        // above 14 or below 0 also opens it, and a wrong mode at construction silently binds a
        // button to the guide.
        switch (mode) {
            case 0:
                TvControlsDockController.onPlayPauseClicked(this.context, v);
                return;
            // The mode number is the only link between a button and its action, so renumbering
            // these cases changes what already-built buttons do.
            case 1:
                TvControlsDockController.onRewindClicked(this.context, v);
                return;
            case 2:
                TvControlsDockController.onFastForwardClicked(this.context, v);
                return;
            case 3:
                TvControlsDockController.onPreviousClicked(this.context, v);
                return;
            case 4:
                TvControlsDockController.onNextClicked(this.context, v);
                return;
            case 5:
                TvControlsDockController.onSubtitlesClicked(this.context, v);
                return;
            case 6:
                TvControlsDockController.onAudioClicked(this.context, v);
                return;
            case 7:
                TvControlsDockController.onSpeedClicked(this.context, v);
                return;
            case 8:
                TvControlsDockController.onAspectClicked(this.context, v);
                return;
            case 9:
                TvControlsDockController.onPlaylistClicked(this.context, v);
                return;
            case 10:
                TvControlsDockController.onSourcesClicked(this.context, v);
                return;
            case 11:
                TvControlsDockController.onInfoClicked(this.context, v);
                return;
            case 12:
                TvControlsDockController.onSleepTimerClicked(this.context, v);
                return;
            case 13:
                TvControlsDockController.onDisplayModeClicked(this.context, v);
                return;
            case 14:
                TvControlsDockController.onMenuClicked(this.context, v);
                return;
            default:
                TvControlsDockController.onGuideClicked(this.context, v);
                return;
        }
    }
}
