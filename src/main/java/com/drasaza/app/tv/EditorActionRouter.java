/*
 * Routes a TextView editor action to one of six static handlers, chosen by the kind given at
 * construction. It returns that handler's boolean as the consumed flag Android expects.
 */
package com.drasaza.app.tv;

import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class EditorActionRouter implements TextView.OnEditorActionListener {

    /**
     * Kinds 0 to 4 each name a handler, and any other value, including a negative one, goes to the
     * menu controller.
     */
    public final int kind;

    /**
     * Its type must match what the kind expects, because each case casts it without a check. A
     * mismatch throws ClassCastException when the action fires.
     */
    public final Object target;

    public EditorActionRouter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (this.kind) {
            case 0:
                return TorboxTvPlayerActivity.onSubtitleDialogEditorAction(
                        (SubtitleDialogTask) target, view, actionId, event);
            case 1:
                return TorboxTvPlayerActivity.onSearchResultEditorAction(
                        (TorboxSearchResultRunnable) target, view, actionId, event);
            case 2:
                return TvIptvGuideOverlayBuilder.onSearchEditorAction(
                        (TvIptvGuideOverlayBuilder) target, view, actionId, event);
            case 3:
                return TvIptvGuideOverlayBuilder.onJumpDialogEditorAction(
                        (GuideOverlayHost) target, view, actionId, event);
            case 4:
                return TvIptvGuidePickers.onSearchEditorAction(
                        (RecyclerView) target, view, actionId, event);
            default:
                return UnifiedMenuController.onMenuEditorAction(
                        (UnifiedMenuController) target, view, actionId, event);
        }
    }
}
