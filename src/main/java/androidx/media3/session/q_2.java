/*
 * Carries a MediaControllerImplBase and a boolean, usable as a Player.Listener event or as a
 * remote session task. Each entry point routes to a MediaControllerImplBase method by kind.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class q_2 implements MediaControllerImplBase.RemoteSessionTask, ListenerSet.Event {
    public final MediaControllerImplBase e;
    public final boolean f;
    // Selects which MediaControllerImplBase method is called.
    public final int d;

    public q_2(MediaControllerImplBase mediaControllerImplBase, boolean flag, int kind) {
        this.d = kind;
        this.e = mediaControllerImplBase;
        this.f = flag;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        // The listener side matches only 1; other values, such as 0 or 2, reach e.
        switch (this.d) {
            case 1:
                MediaControllerImplBase.p0(this.e, this.f, (Player.Listener) listener);
                return;
            default:
                MediaControllerImplBase.e(this.e, this.f, (Player.Listener) listener);
                return;
        }
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession session, int seq) throws RemoteException {
        // The session side matches 0 and 2, and the default placed between them catches 1 and
        // everything else, sending it to h0. So kind 1 means p0 as an event but h0 as a task.
        switch (this.d) {
            case 0:
                MediaControllerImplBase.i(this.e, this.f, session, seq);
                return;
            default:
                MediaControllerImplBase.h0(this.e, this.f, session, seq);
                return;
            case 2:
                MediaControllerImplBase.s0(this.e, this.f, session, seq);
                return;
        }
    }
}
