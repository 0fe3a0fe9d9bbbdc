/*
 * Runnable that defers a call into MediaLibrarySessionImpl with a stored E_2 future and controller
 * info, picking one of two target methods by kind.
 */
package androidx.media3.session;

public final class r0_2 implements Runnable {
    public final MediaSession.ControllerInfo g;
    public final MediaLibrarySessionImpl e;
    // Selects which MediaLibrarySessionImpl method run() calls.
    public final int d;
    public final com.google.common.util.concurrent.E_2 f;

    public r0_2(MediaLibrarySessionImpl mediaLibrarySessionImpl, com.google.common.util.concurrent.E_2 future, MediaSession.ControllerInfo controllerInfo, int kind) {
        this.d = kind;
        this.e = mediaLibrarySessionImpl;
        this.f = future;
        this.g = controllerInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 calls Q; all other values call M, each with the session, future and controller.
        switch (this.d) {
            case 0:
                MediaLibrarySessionImpl.Q(this.e, this.f, this.g);
                return;
            default:
                MediaLibrarySessionImpl.M(this.e, this.f, this.g);
                return;
        }
    }
}
