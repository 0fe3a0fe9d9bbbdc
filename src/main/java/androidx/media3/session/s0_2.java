/*
 * Runnable with an int and three untyped slots, cast at run time to the parameter types of one of
 * three targets: the notification manager, a legacy stub callback, or the session stub.
 */
package androidx.media3.session;

import java.util.List;

public final class s0_2 implements Runnable {
    public final Object h;
    public final Object f;
    public final Object g;
    public final int e;
    // Selects the target method and how f, g and h are cast.
    public final int d;

    /**
     * Fixes kind at 2, so run reaches MediaSessionStub.o0 with the task, the session and the
     * controller.
     */
    public s0_2(MediaSessionStub.SessionTask sessionTask, MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int index) {
        this.d = 2;
        this.f = sessionTask;
        this.g = mediaSessionImpl;
        this.h = controllerInfo;
        this.e = index;
    }

    /**
     * Kind comes from the caller. Passing 2 here also routes to o0, so the slots must then hold a
     * SessionTask, a MediaSessionImpl and a ControllerInfo.
     */
    public s0_2(Object owner, int index, Object second, Object third, int kind) {
        this.d = kind;
        this.f = owner;
        this.e = index;
        this.g = second;
        this.h = third;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The int e is passed second for kinds 0 and 1 but last for o0.
        switch (this.d) {
            case 0:
                MediaNotificationManager.a((MediaNotificationManager) this.f, this.e, (MediaSession) this.g, (MediaNotification) this.h);
                return;
            case 1:
                MediaSessionLegacyStub$2.a((MediaSessionLegacyStub$2) this.f, this.e, (List) this.g, (MediaSession.ControllerInfo) this.h);
                return;
            default:
                MediaSessionStub.o0((MediaSessionStub.SessionTask) this.f, (MediaSessionImpl) this.g, (MediaSession.ControllerInfo) this.h, this.e);
                return;
        }
    }
}
