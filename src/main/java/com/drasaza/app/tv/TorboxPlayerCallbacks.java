package com.drasaza.app.tv;

import androidx.media3.ui.PlayerView;

/**
 * One class serving three callback interfaces on an untyped target. onVisibilityChanged treats the
 * target as a TvControlsDockController, onChannelClicked treats it as a TorboxTvPlayerActivity,
 * and the OkAction run treats it as a TorboxTvPlayerActivity whose menu confirmation is chosen by
 * kind. Only run reads kind. Each instance must be registered for the interface that matches its
 * target, or the cast throws ClassCastException.
 */
public final class TorboxPlayerCallbacks implements TorboxTvPlayerActivity.ChannelSearchAdapter.OnChannelClickListener, UnifiedMenuController.OkAction, PlayerView.ControllerVisibilityListener {
    public final int kind;
    public final Object target;

    public TorboxPlayerCallbacks(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override // androidx.media3.ui.PlayerView.ControllerVisibilityListener
    public void onVisibilityChanged(int visibility) {
        TvControlsDockController.onControlsVisibilityChanged((TvControlsDockController) this.target, visibility);
    }

    @Override // com.drasaza.app.tv.TorboxTvPlayerActivity.ChannelSearchAdapter.OnChannelClickListener
    public void onChannelClicked(TorboxTvPlayerActivity.ChannelEntry channelEntry) {
        // The chosen channel entry is passed through as received; kind plays no part here.
        TorboxTvPlayerActivity.onSearchChannelChosen((TorboxTvPlayerActivity) this.target, channelEntry);
    }

    @Override // com.drasaza.app.tv.UnifiedMenuController.OkAction
    public void run() {
        // Kind 0 has no case, so it and every value outside 1 to 4 reach confirmExitMenu.
        switch (this.kind) {
            case 1:
                TorboxTvPlayerActivity.confirmAudioMenu((TorboxTvPlayerActivity) this.target);
                return;
            case 2:
                TorboxTvPlayerActivity.confirmSubtitleMenu((TorboxTvPlayerActivity) this.target);
                return;
            case 3:
                TorboxTvPlayerActivity.confirmSpeedMenu((TorboxTvPlayerActivity) this.target);
                return;
            case 4:
                TorboxTvPlayerActivity.confirmSourceMenu((TorboxTvPlayerActivity) this.target);
                return;
            default:
                TorboxTvPlayerActivity.confirmExitMenu((TorboxTvPlayerActivity) this.target);
                return;
        }
    }
}
