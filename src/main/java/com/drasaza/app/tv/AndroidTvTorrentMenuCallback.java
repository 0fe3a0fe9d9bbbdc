/*
 * Adapts a one-argument callback into a static call on the unified menu callbacks, passing the
 * stored activity along with the argument.
 */
package com.drasaza.app.tv;

import java.util.List;

// Forwards a menu selection to the callback handler chosen by kind.
public final class AndroidTvTorrentMenuCallback implements z2.l_2 {
    public final int kind;
    public final AndroidTvTorrentPlayerActivity activity;

    public AndroidTvTorrentMenuCallback(AndroidTvTorrentPlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            case 0:
                return AndroidTvTorrentPlayerActivity$unifiedMenuCallbacks$1.onLinesSelected(activity, (List) arg);
            case 1:
            default:
                return AndroidTvTorrentPlayerActivity$unifiedMenuCallbacks$1.onQualityPresetSelected(activity, (String) arg);
        }
    }
}
