/*
 * Runnable that calls one of two static MediaStoreDownloadService methods on the stored service
 * when run, chosen by the kind given at construction.
 */
package com.drasaza.app.download;

public final class MediaStoreServiceTask implements Runnable {
    public final int kind;
    public final MediaStoreDownloadService service;

    public MediaStoreServiceTask(MediaStoreDownloadService mediaStoreDownloadService, int kind) {
        this.kind = kind;
        this.service = mediaStoreDownloadService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MediaStoreDownloadService.publishProgress(this.service);
                return;
            // Only kind 0 calls publishProgress; every other value, including negatives, falls to
            // stopWhenIdle.
            default:
                MediaStoreDownloadService.stopWhenIdle(this.service);
                return;
        }
    }
}
