package com.drasaza.app.tv;

/**
 * Runnable holding a target, a string and a flag. Kind 0 treats the target as
 * TorboxTvPlayerActivity and shows a notice. Any other kind treats it as
 * TvStremioTvGuideController and calls resetNextOnError with the same string and flag.
 */
public final class StremioTvNextTask implements Runnable {
    public final int kind;
    public final Object target;
    public final String text;
    public final boolean flag;

    public StremioTvNextTask(String str, boolean z, int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
        this.text = str;
        this.flag = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                TorboxTvPlayerActivity.showNotice((TorboxTvPlayerActivity) this.target, this.text, this.flag);
                return;
            default:
                TvStremioTvGuideController$requestStremioTvNext$1.resetNextOnError((TvStremioTvGuideController) this.target, this.text, this.flag);
                return;
        }
    }
}
