/*
 * Wraps a MediaControllerImplBase with a kind code and serves four roles: a consumer of
 * MediaController.Listener, a Player.Listener event, an iteration-finished event, and a task sent
 * to a remote session with a sequence number. Each role reads kind on its own and routes to a
 * static MediaControllerImplBase method. Each has its own set of matched values and its own
 * default, so one kind code can lead to unrelated targets depending on which interface the object
 * is called through.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.FlagSet;
import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class o_2 implements ListenerSet.Event, Consumer, MediaControllerImplBase.RemoteSessionTask, ListenerSet.IterationFinishedEvent {
    public final MediaControllerImplBase e;
    // Selects which MediaControllerImplBase method is called.
    public final int d;

    public o_2(MediaControllerImplBase mediaControllerImplBase, int kind) {
        this.d = kind;
        this.e = mediaControllerImplBase;
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object listener) {
        // Matches 1, 2 and 23; any other kind, including the session-side codes 3 to 20, goes to
        // D0.
        switch (this.d) {
            case 1:
                MediaControllerImplBase.w(this.e, (MediaController.Listener) listener);
                return;
            case 2:
                MediaControllerImplBase.U0(this.e, (MediaController.Listener) listener);
                return;
            case 23:
                MediaControllerImplBase.M(this.e, (MediaController.Listener) listener);
                return;
            default:
                MediaControllerImplBase.D0(this.e, (MediaController.Listener) listener);
                return;
        }
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        // Only 0 is matched; every other kind goes to Z0.
        switch (this.d) {
            case 0:
                MediaControllerImplBase.v(this.e, (Player.Listener) listener);
                return;
            default:
                MediaControllerImplBase.Z0(this.e, (Player.Listener) listener);
                return;
        }
    }

    @Override // androidx.media3.common.util.ListenerSet.IterationFinishedEvent
    public void invoke(Object listener, FlagSet flags) {
        // Kind is not consulted: every instance passes the listener and the collected flags to B0.
        MediaControllerImplBase.B0(this.e, (Player.Listener) listener, flags);
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession session, int seq) throws RemoteException {
        // Values 3 through 20 are matched except 15, which has no case, so 15, 0 to 2 and anything
        // above 20 all reach n. For example, kind 14 calls k1 and kind 15 calls n.
        switch (this.d) {
            case 3:
                MediaControllerImplBase.y(this.e, session, seq);
                return;
            case 4:
                MediaControllerImplBase.c(this.e, session, seq);
                return;
            case 5:
                MediaControllerImplBase.v0(this.e, session, seq);
                return;
            case 6:
                MediaControllerImplBase.H0(this.e, session, seq);
                return;
            case 7:
                MediaControllerImplBase.b0(this.e, session, seq);
                return;
            case 8:
                MediaControllerImplBase.L0(this.e, session, seq);
                return;
            case 9:
                MediaControllerImplBase.Q0(this.e, session, seq);
                return;
            case 10:
                MediaControllerImplBase.B(this.e, session, seq);
                return;
            case 11:
                MediaControllerImplBase.h1(this.e, session, seq);
                return;
            case 12:
                MediaControllerImplBase.m1(this.e, session, seq);
                return;
            case 13:
                MediaControllerImplBase.x0(this.e, session, seq);
                return;
            case 14:
                MediaControllerImplBase.k1(this.e, session, seq);
                return;
            case 16:
                MediaControllerImplBase.l(this.e, session, seq);
                return;
            case 17:
                MediaControllerImplBase.o1(this.e, session, seq);
                return;
            case 18:
                MediaControllerImplBase.z0(this.e, session, seq);
                return;
            case 19:
                MediaControllerImplBase.t(this.e, session, seq);
                return;
            case 20:
                MediaControllerImplBase.Y0(this.e, session, seq);
                return;
            default:
                MediaControllerImplBase.n(this.e, session, seq);
                return;
        }
    }
}
