/*
 * Carries a Bundle and a kind code so one object can serve as a controller-side task or as a
 * session-side task for each remote controller. As a ControllerTask it hands the bundle and the
 * controller to MediaControllerStub.k, whatever the kind. As a RemoteControllerTask the kind picks
 * one of three MediaSessionImpl methods, each given the bundle, the callback and the sequence
 * number.
 */
package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;

public final class l0_2 implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {
    public final Bundle e;
    // Selects which MediaSessionImpl method the remote controller task forwards to.
    public final int d;

    public l0_2(int kind, Bundle bundle) {
        this.d = kind;
        this.e = bundle;
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase controller) {
        // Kind is not read here, so every instance reaches the same target.
        MediaControllerStub.k(this.e, controller);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int seq) throws RemoteException {
        // Only 1 and 2 are matched, so any other kind, such as 0, falls to MediaSessionImpl.e.
        switch (this.d) {
            case 1:
                MediaSessionImpl.v(this.e, controllerCb, seq);
                return;
            case 2:
                MediaSessionImpl.C(this.e, controllerCb, seq);
                return;
            default:
                MediaSessionImpl.e(this.e, controllerCb, seq);
                return;
        }
    }
}
