/*
 * Defers a menu choice: it stores the chosen position with the display controller, and invoke
 * later applies it as an audio night mode, an audio track or an aspect ratio.
 */
package com.drasaza.app.tv;

// Applies a chosen position through the display controller action chosen by kind.
public final class TvPlaybackDisplaySupplier implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    /**
     * Index of the chosen entry, passed unchanged to the handler with no range check here.
     */
    public final int position;
    public final TvPlaybackDisplayController controller;

    public TvPlaybackDisplaySupplier(TvPlaybackDisplayController controller, int position, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.position = position;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return TvPlaybackDisplayController.onAudioNightModeChosen(controller, position);
            case 1:
                return TvPlaybackDisplayController.selectAudioTrack(controller, position);
            case 2:
            // Kind 2 and any unlisted code apply the aspect ratio.
            default:
                return TvPlaybackDisplayController.onAspectRatioChosen(controller, position);
            }
        }
    }
