package com.drasaza.app.tv;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import io.flutter.plugin.common.MethodChannel;

import functions.IptvZapFailureCallback;
import functions.OneArgFunction;

public final class StaticActionRunnable implements Runnable {
    public final int mode;
    public final Object context;

    public StaticActionRunnable(Object context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                TorboxTvPlayerActivity$20.showCatalogSearchError((TorboxTvPlayerActivity.CatalogSearchError)this.context);
                return;
            case 1:
                TvTrailerTexturePlayer.releaseHandle((TvTrailerTexturePlayer.Handle)this.context);
                return;
            case 2:
                IptvRecordingController.refreshRecordingState((IptvRecordingController)this.context);
                return;
            case 3:
                SubtitleSyncOverlayController.hideOverlay((SubtitleSyncOverlayController)this.context);
                return;
            case 4:
                // Modes 4, 9 and 11 take bare views (a LinearLayout, a FrameLayout and an
                // AppCompatButton) rather than controllers.
                TvAutoSyncController.hideStatusRow((LinearLayout)this.context);
                return;
            case 5:
                TvDisplayModeController.applyDisplayMode((TvDisplayModeController)this.context);
                return;
            case 6:
                TvEpisodeMetadataReceiver.flushPendingMetadata((TvEpisodeMetadataReceiver)this.context);
                return;
            case 7:
                // Mode 7 receives the Flutter MethodChannel itself, while mode 6 receives the
                // receiver object.
                TvEpisodeMetadataReceiver.requestEpisodeMetadata((MethodChannel)this.context);
                return;
            case 8:
                TvIptvTwinTrial.runTrial((TvIptvTwinTrial)this.context);
                return;
            case 9:
                TvIptvZapBannerController.hideBanner((FrameLayout)this.context);
                return;
            case 10:
                // Mode 10 hands a callback object to the pipeline controller instead of calling
                // its a() directly here.
                TvMediaPipelineController.invokeCallback((IptvZapFailureCallback)this.context);
                return;
            case 11:
                TvSkipSegmentController.requestSkipButtonFocus((AppCompatButton)this.context);
                return;
            case 12:
                TvSleepTimerController.onTimerTick((TvSleepTimerController)this.context);
                return;
            case 13:
                TvStatusPillController.hidePill((TvStatusPillController)this.context);
                return;
            case 14:
                // Mode 14 hands a one-argument callback to the subtitle search delivery, not a
                // controller.
                TvSubtitleSearchDialogs$requestSubtitleCatalogSearchFromFlutter$1.deliverEmptyResult((OneArgFunction)this.context);
                return;
            default:
                // Every mode above 14 or below 0 runs the up-next countdown update.
                TvUpNextController.updateCountdown((TvUpNextController)this.context);
                return;
        }
    }
}
