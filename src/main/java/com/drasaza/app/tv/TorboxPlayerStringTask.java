package com.drasaza.app.tv;

/**
 * Runnable that passes a captured string to TorboxTvPlayerActivity: kind 0 shows it as a status
 * message, and any other kind plays it as a stream URL. The string is stored as given, so an empty
 * or null value reaches the callee unchanged.
 */
public final class TorboxPlayerStringTask implements Runnable {
    public final int kind;
    public final TorboxTvPlayerActivity activity;
    public final String text;

    public TorboxPlayerStringTask(TorboxTvPlayerActivity torboxTvPlayerActivity, String str, int kind) {
        this.kind = kind;
        this.activity = torboxTvPlayerActivity;
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                TorboxTvPlayerActivity.showStatusMessage(this.activity, this.text);
                return;
            default:
                TorboxTvPlayerActivity.playStreamUrl(this.activity, this.text);
                return;
        }
    }
}
