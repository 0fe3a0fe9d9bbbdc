/*
 * Bundles a target and an argument, both held as Object, so any of twenty two-argument actions
 * across the player activity and its controllers can be posted later as a single Runnable type. On
 * run, kind picks the action and both fields are cast to that action's parameter types. A kind
 * paired with the wrong field types compiles and constructs fine, and only fails with
 * ClassCastException when run.
 */
package com.drasaza.app.tv;

import android.view.View;
import android.widget.ScrollView;

import androidx.media3.common.Player;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Runs one of many two-argument actions, chosen by kind.
public final class OverlayRunnable implements Runnable {
    public final int kind;
    /**
     * Cast per kind to the chosen method's expected type; it is not always a receiver, for example
     * a File in kind 13 or an ArrayList of channel ids in kind 16.
     */
    public final Object target;
    /**
     * Also cast per kind; for many kinds it is a String message or path, but kind 8 passes a
     * second activity reference and kind 12 a shuffle attempt.
     */
    public final Object argument;

    public OverlayRunnable(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TorboxTvPlayerActivity$12.handlePlaybackStateChange((TorboxTvPlayerActivity$12) target, (Player.Listener) argument);
                break;
            case 1:
                TorboxTvPlayerActivity$13.applySubtitleSettingsFromPrefs((TorboxTvPlayerActivity$13) target, (String) argument);
                break;
            case 2:
                TorboxTvPlayerActivity$14.downloadSubtitle((TorboxTvPlayerActivity$14) target, (String) argument);
                break;
            case 3:
                // Kinds 3 and 4 finish a catalog search: 3 hands the result list to the success
                // callback, 4 the error text to the error callback.
                TorboxTvPlayerActivity$20.deliverCatalogResults((TorboxTvPlayerActivity.CatalogSearchSuccess) target, (List) argument);
                break;
            case 4:
                TorboxTvPlayerActivity$20.deliverCatalogError((TorboxTvPlayerActivity.CatalogSearchError) target, (String) argument);
                break;
            case 5:
                TorboxTvPlayerActivity$21.openMagnetDialog((TorboxTvPlayerActivity$21) target, (String) argument);
                break;
            case 6:
                IptvLiveRecovery.showRecoveryStatus((IptvLiveRecovery) target, (String) argument);
                break;
            case 7:
                TorboxTvPlayerActivity.setupAdapter((androidx.recyclerview.widget.a0_2) target, (RecyclerView) argument);
                break;
            case 8:
                // Target and argument are both activities here; the caller supplies the same or
                // two activity references as the method expects.
                TorboxTvPlayerActivity.runDeferredStartup((TorboxTvPlayerActivity) target, (TorboxTvPlayerActivity) argument);
                break;
            case 9:
                TvIptvChannelStartController.startChannelEntry((TvIptvChannelStartController) target, (IptvChannelEntry) argument);
                break;
            case 10:
                // Order is reversed here: the channel entry comes from target and the controller
                // from argument, so callers must build the runnable that way round.
                TvIptvGuideChromeController.onIptvEpgLoadDone((IptvChannelEntry) target, (TvIptvGuideChromeController) argument);
                break;
            case 11:
                TvPikPakRetryController.showRetryOverlayText((TvPikPakRetryController) target, (String) argument);
                break;
            case 12:
                TvPlaybackNavigator.retryShuffleAttempt((TvPlaybackNavigator) target, (AndroidTvTorrentPlayerActivity.ShufflePlaybackAttempt) argument);
                break;
            case 13:
                // Kind 13 involves no controller: target is the recovery File and argument the
                // text handed to the write step.
                TvPlaybackRecoveryStore.writeRecoveryFile((File) target, (String) argument);
                break;
            case 14:
                TvSourceBrowserController.showSourceMessage((TvSourceBrowserController) target, (String) argument);
                break;
            case 15:
                TvStartupGateController.failStartupCandidateIfMoreSourcesLoading((TvStartupGateController) target, (String) argument);
                break;
            case 16:
                // Another reversed pair: target holds the ArrayList of channel ids and argument
                // the guide controller.
                TvStremioTvGuideController.runClearLoadingForChannelIds((ArrayList) target, (TvStremioTvGuideController) argument);
                break;
            case 17:
                TvSubtitleSearchDialogs$requestSubtitleCatalogSearchFromFlutter$1.notifyError((z2.l_2) target, (String) argument);
                break;
            case 18:
                // Unlike kind 17, this method takes argument first and target second.
                TvSubtitleSearchDialogs$requestSubtitleCatalogSearchFromFlutter$1.notifySuccess((List) argument, (z2.l_2) target);
                break;
            case 19:
            // Kind 19 and any unlisted code scroll a child view within a ScrollView, so a bad kind
            // fails with ClassCastException unless target happens to be a ScrollView.
            default:
                UnifiedMenuController.scrollChildIntoView((ScrollView) target, (View) argument);
                break;
        }
    }
}
