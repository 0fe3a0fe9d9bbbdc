package com.drasaza.app.tv;

import android.content.Context;

import functions.OneArgFunction;

public final class UnifiedMenuSectionFactory implements OneArgFunction {
    public final int mode;
    public final Context context;
    /**
     * Handed to the section handler with each selection; this class never runs it.
     */
    public final Runnable refreshCallback;

    public UnifiedMenuSectionFactory(Context context, Runnable refreshCallback, int mode) {
        this.mode = mode;
        this.context = context;
        this.refreshCallback = refreshCallback;
    }

    @Override
    public final Object invoke(Object value) {
        int mode = this.mode;
        // The Integer is unboxed once before the switch, so a bad argument fails for all eight
        // sections alike.
        int index = ((Integer)value).intValue();
        // Mode 7 and any number outside 0 to 6 select the general section.
        switch (mode) {
            case 0:
                return UnifiedMenuSections.onPlaybackOptionSelected(this.context, this.refreshCallback, index);
            case 1:
                return UnifiedMenuSections.onSubtitleOptionSelected(this.context, this.refreshCallback, index);
            case 2:
                return UnifiedMenuSections.onAudioOptionSelected(this.context, this.refreshCallback, index);
            case 3:
                return UnifiedMenuSections.onVideoOptionSelected(this.context, this.refreshCallback, index);
            case 4:
                return UnifiedMenuSections.onSourceOptionSelected(this.context, this.refreshCallback, index);
            case 5:
                return UnifiedMenuSections.onSleepOptionSelected(this.context, this.refreshCallback, index);
            case 6:
                return UnifiedMenuSections.onDisplayOptionSelected(this.context, this.refreshCallback, index);
            default:
                return UnifiedMenuSections.onGeneralOptionSelected(this.context, this.refreshCallback, index);
        }
    }
}
