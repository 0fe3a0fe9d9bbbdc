package com.drasaza.app.tv;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import z2.a_2;

/**
 * No-argument supplier holding three untyped values whose types depend on kind. Kind 0 treats them
 * as the jump dialog's EditText, its AlertDialog and the builder; any other kind treats them as a
 * zap pager, a channel entry and a list for onZapFailed. The method a returns the callee's result.
 */
public final class IptvGuideOverlaySupplier implements a_2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public IptvGuideOverlaySupplier(Object obj, Object obj2, Object obj3, int kind) {
        this.kind = kind;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override // z2.a_2
    public final Object a() {
        switch (this.kind) {
            case 0:
                return TvIptvGuideOverlayBuilder.onJumpDialogConfirm((EditText) this.first, (AlertDialog) this.second, (TvIptvGuideOverlayBuilder) this.third);
            default:
                return TvIptvZapPager.onZapFailed((TvIptvZapPager) this.first, (IptvChannelEntry) this.second, (List) this.third);
        }
    }
}
