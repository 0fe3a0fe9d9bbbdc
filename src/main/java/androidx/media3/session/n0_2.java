/*
 * Runnable that bundles a legacy library stub, controller info, a legacy result, a media ID string
 * and a Bundle for a deferred call into MediaLibraryServiceLegacyStub. Three constructors take the
 * same five values in different parameter orders, and the overload used fixes the kind, so callers
 * pick the target method by overload rather than by passing a code. run then forwards the stored
 * values to the chosen method in a single fixed order.
 */
package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.session.legacy.MediaBrowserServiceCompat;

public final class n0_2 implements Runnable {
    public final Bundle i;
    public final MediaSession.ControllerInfo g;
    public final String f;
    public final MediaBrowserServiceCompat.Result h;
    public final MediaLibraryServiceLegacyStub e;
    // Set by the chosen constructor; selects which MediaLibraryServiceLegacyStub method run() calls.
    public final int d;

    /**
     * Kind 0: run sends the call to MediaLibraryServiceLegacyStub.e.
     */
    public n0_2(MediaLibraryServiceLegacyStub mediaLibraryServiceLegacyStub, MediaSession.ControllerInfo controllerInfo, MediaBrowserServiceCompat.Result result, String mediaId, Bundle bundle) {
        this.d = 0;
        this.e = mediaLibraryServiceLegacyStub;
        this.g = controllerInfo;
        this.h = result;
        this.f = mediaId;
        this.i = bundle;
    }

    /**
     * Kind 1: the media ID is the second parameter here, and run sends the call to m.
     */
    public n0_2(MediaLibraryServiceLegacyStub mediaLibraryServiceLegacyStub, String mediaId, MediaSession.ControllerInfo controllerInfo, MediaBrowserServiceCompat.Result result, Bundle bundle) {
        this.d = 1;
        this.e = mediaLibraryServiceLegacyStub;
        this.f = mediaId;
        this.g = controllerInfo;
        this.h = result;
        this.i = bundle;
    }

    /**
     * Kind 2: the media ID is the last parameter here, and run sends the call to g.
     */
    public n0_2(MediaLibraryServiceLegacyStub mediaLibraryServiceLegacyStub, MediaSession.ControllerInfo controllerInfo, MediaBrowserServiceCompat.Result result, Bundle bundle, String mediaId) {
        this.d = 2;
        this.e = mediaLibraryServiceLegacyStub;
        this.g = controllerInfo;
        this.h = result;
        this.i = bundle;
        this.f = mediaId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The targets receive the same argument order for every kind, namely stub, controller,
        // result, bundle, media ID, no matter which constructor order was used.
        switch (this.d) {
            case 0:
                MediaLibraryServiceLegacyStub.e(this.e, this.g, this.h, this.i, this.f);
                return;
            case 1:
                MediaLibraryServiceLegacyStub.m(this.e, this.g, this.h, this.i, this.f);
                return;
            default:
                MediaLibraryServiceLegacyStub.g(this.e, this.g, this.h, this.i, this.f);
                return;
        }
    }
}
