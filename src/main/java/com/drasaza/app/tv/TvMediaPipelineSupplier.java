/*
 * Fetches one preference value from the media pipeline controller when a() is called: quality,
 * audio, network retries from the repository, or subtitle preferences.
 */
package com.drasaza.app.tv;

// Supplies a value from the media pipeline controller, chosen by kind.
public final class TvMediaPipelineSupplier implements z2.a_2 {
    public final int kind;
    public final TvMediaPipelineController controller;

    public TvMediaPipelineSupplier(TvMediaPipelineController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                return TvMediaPipelineController.getQualityPreferences(controller);
            case 1:
                return TvMediaPipelineController.getAudioPreferences(controller);
            case 2:
                return TvMediaPipelineController.getNetworkRetriesFromRepository(controller);
            case 3:
            default:
                return TvMediaPipelineController.getSubtitlePreferences(controller);
            }
        }
    }
