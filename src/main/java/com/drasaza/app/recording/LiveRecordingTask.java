/*
 * Runnable that calls one of three static LiveRecordingService methods on the stored service when
 * run, picked by the kind given at construction.
 */
package com.drasaza.app.recording;

public final class LiveRecordingTask implements Runnable {
    public final int kind;
    public final LiveRecordingService service;

    public LiveRecordingTask(LiveRecordingService liveRecordingService, int kind) {
        this.kind = kind;
        this.service = liveRecordingService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                LiveRecordingService.updateNotification(this.service);
                return;
            case 1:
                LiveRecordingService.stopRecording(this.service);
                return;
            // Kinds 0 and 1 are matched exactly; any other kind, not only 2, runs
            // checkRecordingHealth.
            default:
                LiveRecordingService.checkRecordingHealth(this.service);
                return;
        }
    }
}
