/*
 * Runnable that defers a call into MediaLibrarySessionImpl with a future, controller info and an
 * int, choosing between two target methods by kind.
 */
package androidx.media3.session;

public final class q0_2 implements Runnable {
    public final MediaSession.ControllerInfo g;
    public final MediaLibrarySessionImpl e;
    public final int h;
    // Selects which MediaLibrarySessionImpl method run() calls.
    public final int d;
    public final com.google.common.util.concurrent.E_2 f;

    public q0_2(MediaLibrarySessionImpl mediaLibrarySessionImpl, com.google.common.util.concurrent.E_2 future, MediaSession.ControllerInfo controllerInfo, int index, int kind) {
        this.d = kind;
        this.e = mediaLibrarySessionImpl;
        this.f = future;
        this.g = controllerInfo;
        this.h = index;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 calls O; every other value calls N. Both get the session, future, controller and
        // int in that order.
        switch (this.d) {
            case 0:
                MediaLibrarySessionImpl.O(this.e, this.f, this.g, this.h);
                return;
            default:
                MediaLibrarySessionImpl.N(this.e, this.f, this.g, this.h);
                return;
        }
    }
}
