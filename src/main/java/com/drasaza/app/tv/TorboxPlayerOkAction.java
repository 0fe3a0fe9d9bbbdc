package com.drasaza.app.tv;

/**
 * Menu OK action that applies the captured index to one player setting on TorboxTvPlayerActivity,
 * chosen by kind: audio track, subtitle track, playback speed, source or aspect mode. The index is
 * fixed at construction, so it refers to the rows as they were when the action was made, not when
 * it runs.
 */
public final class TorboxPlayerOkAction implements UnifiedMenuController.OkAction {
    public final int kind;
    public final TorboxTvPlayerActivity activity;
    public final int index;

    public TorboxPlayerOkAction(TorboxTvPlayerActivity torboxTvPlayerActivity, int index, int kind) {
        this.kind = kind;
        this.activity = torboxTvPlayerActivity;
        this.index = index;
    }

    @Override // com.drasaza.app.tv.UnifiedMenuController.OkAction
    public final void run() {
        switch (this.kind) {
            case 0:
                TorboxTvPlayerActivity.selectAudioTrack(this.activity, this.index);
                return;
            case 1:
                TorboxTvPlayerActivity.selectSubtitleTrack(this.activity, this.index);
                return;
            case 2:
                TorboxTvPlayerActivity.selectPlaybackSpeed(this.activity, this.index);
                return;
            case 3:
                TorboxTvPlayerActivity.selectSource(this.activity, this.index);
                return;
            // Kind 4 and any unlisted value select the aspect mode.
            default:
                TorboxTvPlayerActivity.selectAspectMode(this.activity, this.index);
                return;
        }
    }
}
