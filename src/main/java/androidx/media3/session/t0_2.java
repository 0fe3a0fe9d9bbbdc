/*
 * Runnable for three deferred calls that each take a boolean and three objects, one call per
 * constructor: a notification-manager call, a session call with a Runnable, and a legacy stub
 * callback. The constructor chosen sets kind and decides how the untyped slots are filled, and run
 * casts them back to the matching types.
 */
package androidx.media3.session;

public final class t0_2 implements Runnable {
    public final Object f;
    public final boolean e;
    public final Object g;
    public final Object h;
    // Set by the chosen constructor; selects the target method and how f, g and h are cast.
    public final int d;

    /**
     * Kind 0: run calls MediaNotificationManager.c with the manager, session and notification, and
     * the flag last.
     */
    public t0_2(MediaNotificationManager manager, MediaSession session, MediaNotification notification, boolean flag) {
        this.d = 0;
        this.f = manager;
        this.g = session;
        this.h = notification;
        this.e = flag;
    }

    /**
     * Kind 1: run calls MediaSessionImpl.i with the flag as the second argument.
     */
    public t0_2(MediaSessionImpl sessionImpl, boolean flag, MediaSession.ControllerInfo controllerInfo, Runnable runnable) {
        this.d = 1;
        this.f = sessionImpl;
        this.e = flag;
        this.g = controllerInfo;
        this.h = runnable;
    }

    /**
     * Kind 2: the controller info goes into h, unlike kind 1 where it goes into g.
     */
    public t0_2(MediaSessionLegacyStub$1 callback, MediaSession.MediaItemsWithStartPosition mediaItems, boolean flag, MediaSession.ControllerInfo controllerInfo) {
        this.d = 2;
        this.f = callback;
        this.g = mediaItems;
        this.e = flag;
        this.h = controllerInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.d) {
            case 0:
                MediaNotificationManager.c((MediaNotificationManager) this.f, (MediaSession) this.g, (MediaNotification) this.h, this.e);
                return;
            case 1:
                MediaSessionImpl.i((MediaSessionImpl) this.f, this.e, (MediaSession.ControllerInfo) this.g, (Runnable) this.h);
                return;
            default:
                boolean flag = this.e;
                MediaSessionLegacyStub$1.a((MediaSessionLegacyStub$1) this.f, (MediaSession.MediaItemsWithStartPosition) this.g, flag, (MediaSession.ControllerInfo) this.h);
                return;
        }
    }
}
