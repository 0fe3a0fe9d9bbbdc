package com.drasaza.app.tv;

/**
 * Runnable for deferred player actions that need only the activity: the constructor binds a
 * TorboxTvPlayerActivity and a kind, and run calls the one static TorboxTvPlayerActivity method
 * mapped to that kind. The kinds cover hiding overlays, refreshing the clock and progress, and
 * moving focus. They also cover the loading indicator, retrying, resuming and restoring playback,
 * pending subtitle and audio choices, labels, next-episode prompts, the auto-play countdown,
 * saving progress, releasing and closing, reloading, and auto-sync status.
 */
public final class TorboxPlayerActionTask implements Runnable {
    public final int kind;
    public final TorboxTvPlayerActivity activity;

    public TorboxPlayerActionTask(TorboxTvPlayerActivity torboxTvPlayerActivity, int kind) {
        this.kind = kind;
        this.activity = torboxTvPlayerActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each action has a fixed kind number, so code that posts this task must use the same
        // number as the case here; renumbering a case silently changes what existing posts do.
        switch (this.kind) {
            case 0:
                TorboxTvPlayerActivity.hideInfoOverlay(this.activity);
                return;
            case 1:
                TorboxTvPlayerActivity.hideChannelBanner(this.activity);
                return;
            case 2:
                TorboxTvPlayerActivity.hideSeekOverlay(this.activity);
                return;
            case 3:
                TorboxTvPlayerActivity.hideStatusMessage(this.activity);
                return;
            case 4:
                TorboxTvPlayerActivity.refreshClock(this.activity);
                return;
            case 5:
                TorboxTvPlayerActivity.refreshProgress(this.activity);
                return;
            case 6:
                TorboxTvPlayerActivity.focusPlayerView(this.activity);
                return;
            case 7:
                TorboxTvPlayerActivity.focusControlsDock(this.activity);
                return;
            case 8:
                TorboxTvPlayerActivity.focusMenuList(this.activity);
                return;
            // Opposite actions have separate kinds: 9 and 10 for the loading indicator, 19 and 20
            // for the next-episode prompt, 21 and 22 for the countdown, and 28 and the default for
            // auto-sync status. Posting the wrong one of a pair shows what should be hidden.
            case 9:
                TorboxTvPlayerActivity.showLoadingIndicator(this.activity);
                return;
            case 10:
                TorboxTvPlayerActivity.hideLoadingIndicator(this.activity);
                return;
            case 11:
                TorboxTvPlayerActivity.retryPlayback(this.activity);
                return;
            case 12:
                TorboxTvPlayerActivity.resumePlayback(this.activity);
                return;
            case 13:
                TorboxTvPlayerActivity.restorePlaybackPosition(this.activity);
                return;
            case 14:
                TorboxTvPlayerActivity.applyPendingSubtitle(this.activity);
                return;
            case 15:
                TorboxTvPlayerActivity.applyPendingAudioTrack(this.activity);
                return;
            case 16:
                TorboxTvPlayerActivity.updateSourceLabel(this.activity);
                return;
            case 17:
                TorboxTvPlayerActivity.updateTitleOverlay(this.activity);
                return;
            case 18:
                TorboxTvPlayerActivity.updateNextEpisodeButton(this.activity);
                return;
            case 19:
                TorboxTvPlayerActivity.showNextEpisodePrompt(this.activity);
                return;
            case 20:
                TorboxTvPlayerActivity.dismissNextEpisodePrompt(this.activity);
                return;
            case 21:
                TorboxTvPlayerActivity.startAutoPlayCountdown(this.activity);
                return;
            case 22:
                TorboxTvPlayerActivity.cancelAutoPlayCountdown(this.activity);
                return;
            case 23:
                TorboxTvPlayerActivity.saveWatchProgress(this.activity);
                return;
            case 24:
                TorboxTvPlayerActivity.releasePlayer(this.activity);
                return;
            case 25:
                TorboxTvPlayerActivity.closePlayer(this.activity);
                return;
            case 26:
                TorboxTvPlayerActivity.reloadCurrentSource(this.activity);
                return;
            case 27:
                TorboxTvPlayerActivity.scheduleAutoSync(this.activity);
                return;
            case 28:
                TorboxTvPlayerActivity.showAutoSyncStatus(this.activity);
                return;
            // Any value outside 0 to 28, including negatives, hides the auto-sync status rather
            // than throwing.
            default:
                TorboxTvPlayerActivity.hideAutoSyncStatus(this.activity);
                return;
        }
    }
}
