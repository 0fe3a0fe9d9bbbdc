/*
 * Runnable with three untyped slots whose meaning depends on kind. At run time the slots are cast
 * to the parameter types of one of six targets across the library stub, the library session, the
 * session and the session stub. This lets one class defer calls with differing signatures, but the
 * types are checked only when run executes.
 */
package androidx.media3.session;

import android.view.KeyEvent;

import androidx.media3.common.MediaItem;

public final class o0_2 implements Runnable {
    public final Object e;
    public final Object f;
    public final Object g;
    // Selects the target method and how e, f and g are cast.
    public final int d;

    public o0_2(Object first, Object second, Object third, int kind) {
        this.d = kind;
        this.e = first;
        this.f = second;
        this.g = third;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The casts happen only here, so a slot whose type does not match its kind throws
        // ClassCastException when run executes, not when the object is built. Kinds 0 to 4 are
        // matched explicitly; 5 and any other value reach MediaSessionStub.n.
        switch (this.d) {
            case 0:
                MediaLibraryServiceLegacyStub.c((MediaLibraryServiceLegacyStub) this.e, (MediaSession.ControllerInfo) this.f, (String) this.g);
                return;
            case 1:
                MediaLibraryServiceLegacyStub.o((com.google.common.util.concurrent.E_2) this.e, (com.google.common.util.concurrent.K_2) this.f, (MediaItem) this.g);
                return;
            case 2:
                MediaLibrarySessionImpl.P((MediaLibrarySessionImpl) this.e, (MediaSession.ControllerInfo) this.f, (String) this.g);
                return;
            case 3:
                MediaSessionImpl.B((MediaSessionImpl) this.e, (MediaSession.ControllerInfo) this.f, (Runnable) this.g);
                return;
            case 4:
                MediaSessionImpl.MediaPlayPauseKeyHandler.a((MediaSessionImpl.MediaPlayPauseKeyHandler) this.e, (MediaSession.ControllerInfo) this.f, (KeyEvent) this.g);
                return;
            default:
                MediaSessionStub.n((MediaSessionImpl) this.e, (MediaSessionStub.MediaItemsWithStartPositionPlayerTask) this.f, (MediaSession.MediaItemsWithStartPosition) this.g);
                return;
        }
    }
}
