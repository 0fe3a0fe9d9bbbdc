package com.drasaza.app.tv;

import android.view.View;

import functions.IptvZapFailureCallback;
import functions.OneArgFunction;

public final class ControllerCallback implements OneArgFunction {
    public final int mode;
    public final Object context;

    public ControllerCallback(Object context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final Object invoke(Object value) {
        switch (mode) {
            case 0:
                // Mode 0 passes the context through uncast, so resolveUrl receives it as Object
                // along with the value cast to String.
                return ProtectedStreamHttp.resolveUrl(this.context, (String)value);
            case 1:
                // Modes 1 and 6 expect a boxed Long; an Integer passed here fails the cast with
                // ClassCastException, because the value is not converted.
                return TorboxTvPlayerActivity.onPositionUpdate((TorboxTvPlayerActivity)this.context, (Long)value);
            case 2:
                return TvControlsDockController.bindButton((TvControlsDockController)this.context, (View)value);
            case 3:
                return TvMediaPipelineController.runOnPipeline((TvMediaPipelineController)this.context, (IptvZapFailureCallback)value);
            case 4:
                return TvStartupGateController.onGateResult((TvStartupGateController)this.context, (Integer)value);
            case 5:
                return TvStremioTvGuideController.onChannelSelected((TvStremioTvGuideController)this.context, (StremioTvGuideChannel)value);
            case 6:
                return TvSubtitleController.onSubtitleDelayChanged((TvSubtitleController)this.context, (Long)value);
            default:
                // Modes 4 and 7 and every unlisted mode need an Integer value instead.
                return UnifiedMenuController.RowBuilder.runAdjustAction((UnifiedMenuController.AdjustAction)this.context, (Integer)value);
        }
    }
}
