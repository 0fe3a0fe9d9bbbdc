/*
 * Holds a MediaControllerImplBase and one int argument so one object can act as a Player.Listener
 * event or as a task sent to a remote session. Both entry points read kind but match different
 * sets of values. A kind passed to the entry point it was not meant for falls into that method's
 * default branch instead of failing.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class n_2 implements MediaControllerImplBase.RemoteSessionTask, ListenerSet.Event {
    public final MediaControllerImplBase e;
    /**
     * Passed unchanged as the second parameter to every target in both entry points.
     */
    public final int f;
    // Selects which MediaControllerImplBase method is called.
    public final int d;

    public n_2(MediaControllerImplBase mediaControllerImplBase, int index, int kind) {
        this.d = kind;
        this.e = mediaControllerImplBase;
        this.f = index;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        // The listener side matches 3, 4, 6, 7 and 9. The default label sits in the middle but
        // still catches only unmatched values, such as 0 or 5, and those go to f.
        switch (this.d) {
            case 3:
                MediaControllerImplBase.T0(this.e, this.f, (Player.Listener) listener);
                return;
            case 4:
                MediaControllerImplBase.l1(this.e, this.f, (Player.Listener) listener);
                return;
            default:
                MediaControllerImplBase.f(this.e, this.f, (Player.Listener) listener);
                return;
            case 6:
                MediaControllerImplBase.o(this.e, this.f, (Player.Listener) listener);
                return;
            case 7:
                MediaControllerImplBase.A0(this.e, this.f, (Player.Listener) listener);
                return;
            case 9:
                MediaControllerImplBase.r(this.e, this.f, (Player.Listener) listener);
                return;
        }
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession session, int seq) throws RemoteException {
        // The session side matches 0, 1, 2, 5 and 8; anything else goes to e1. For example, kind 3
        // reaches T0 when invoked as a listener event but e1 when run as a session task.
        switch (this.d) {
            case 0:
                MediaControllerImplBase.h(this.e, this.f, session, seq);
                return;
            case 1:
                MediaControllerImplBase.O0(this.e, this.f, session, seq);
                return;
            case 2:
                MediaControllerImplBase.M0(this.e, this.f, session, seq);
                return;
            default:
                MediaControllerImplBase.e1(this.e, this.f, session, seq);
                return;
            case 5:
                MediaControllerImplBase.Z(this.e, this.f, session, seq);
                return;
            case 8:
                MediaControllerImplBase.u0(this.e, this.f, session, seq);
                return;
        }
    }
}
