/*
 * Carries an owner object, a value and a boolean. It acts as a remote session task for
 * MediaControllerImplBase or as a legacy-stub task that receives a controller.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;

import java.util.List;

public final class t_2 implements MediaControllerImplBase.RemoteSessionTask, MediaSessionLegacyStub.SessionTask {
    public final boolean f;
    public final Object e;
    public final Object g;
    // Selects the target method and how e and g are cast.
    public final int d;

    /**
     * The constructor does not check that owner and value suit the kind; a mismatch throws
     * ClassCastException only when run is called.
     */
    public t_2(int kind, Object owner, Object value, boolean flag) {
        this.d = kind;
        this.e = owner;
        this.g = value;
        this.f = flag;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession session, int seq) throws RemoteException {
        // Kind 0 treats g as a MediaItem, kind 1 as AudioAttributes, and 2 or any other value as a
        // List passed to o0.
        switch (this.d) {
            case 0:
                MediaControllerImplBase.S0((MediaControllerImplBase) this.e, (MediaItem) this.g, this.f, session, seq);
                return;
            case 1:
                MediaControllerImplBase.T((MediaControllerImplBase) this.e, (AudioAttributes) this.g, this.f, session, seq);
                return;
            default:
                MediaControllerImplBase.o0((MediaControllerImplBase) this.e, (List) this.g, this.f, session, seq);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public void run(MediaSession.ControllerInfo controller) {
        // Ignores kind: e must be a MediaSessionLegacyStub and g a MediaItem, so an instance built
        // for the controller side with another value type throws ClassCastException here.
        MediaSessionLegacyStub.x((MediaSessionLegacyStub) this.e, (MediaItem) this.g, this.f, controller);
    }
}
