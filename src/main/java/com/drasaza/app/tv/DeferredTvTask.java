/*
 * Runnable that carries four untyped values and, by kind, casts them for one of three calls. Kinds
 * 0 and 1 apply a channel logo or a program list on TorboxTvPlayerActivity; any other kind starts
 * a channel through TvIptvChannelStartController. What each field holds changes with kind, so
 * every caller must pass objects matching the casts in run, or run throws ClassCastException.
 */
package com.drasaza.app.tv;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DeferredTvTask implements Runnable {
    public final int kind;
    public final Object subject;
    public final Object payload;
    public final Object text;
    public final int position;

    /**
     * Fixes kind at 1 and stores the list in payload and the string in text, matching the casts of
     * case 1.
     */
    public DeferredTvTask(TorboxTvPlayerActivity subject, int position, String text, List list) {
        super();
        this.kind = 1;
        this.subject = subject;
        this.position = position;
        this.text = text;
        this.payload = list;
    }
    public DeferredTvTask(Object subject, int position, Object payload, Object text, int kind) {
        this.subject = subject;
        this.position = position;
        this.payload = payload;
        this.text = text;
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                TorboxTvPlayerActivity.applyChannelLogo((TorboxTvPlayerActivity) this.subject, this.position, (Bitmap) this.payload, (String) this.text);
                return;
            case 1:
                TorboxTvPlayerActivity.applyChannelPrograms((TorboxTvPlayerActivity) this.subject, this.position, (String) this.text, (List) this.payload);
                return;
            default:
                // Here subject is an AtomicBoolean, payload is the controller and text is the
                // channel entry.
                TvIptvChannelStartController.startChannelIfCurrent((AtomicBoolean) this.subject, this.position, (TvIptvChannelStartController) this.payload, (IptvChannelEntry) this.text);
                return;
        }
    }
}
