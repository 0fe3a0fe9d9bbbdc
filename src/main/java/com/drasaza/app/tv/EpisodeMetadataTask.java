/*
 * Defers one of two static receiver operations on a playback payload until run, so the work can be
 * handed to anything that accepts a Runnable. The constructor's argument order alone picks the
 * operation, so swapping the arguments changes the behaviour.
 */
package com.drasaza.app.tv;

public final class EpisodeMetadataTask implements Runnable {
    public final int mode;
    public final PlaybackPayload payload;
    public final TvEpisodeMetadataReceiver receiver;

    /**
     * Payload-first order sets mode 0, which run sends to applyPayload.
     */
    public EpisodeMetadataTask(PlaybackPayload playbackPayload, TvEpisodeMetadataReceiver receiver) {
        this.mode = 0;
        this.payload = playbackPayload;
        this.receiver = receiver;
    }

    /**
     * Receiver-first order sets mode 1; run sends every mode other than 0 to showPayload.
     */
    public EpisodeMetadataTask(TvEpisodeMetadataReceiver receiver, PlaybackPayload playbackPayload) {
        this.mode = 1;
        this.receiver = receiver;
        this.payload = playbackPayload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                TvEpisodeMetadataReceiver.applyPayload(this.payload, this.receiver);
                return;
            default:
                TvEpisodeMetadataReceiver.showPayload(this.payload, this.receiver);
                return;
        }
    }
}
