/*
 * Remote session task that forwards a MediaControllerImplBase, two ints, the session interface and
 * a sequence number to one of three MediaControllerImplBase methods chosen by kind.
 */
package androidx.media3.session;

import android.os.RemoteException;

public final class r_2 implements MediaControllerImplBase.RemoteSessionTask {
    public final MediaControllerImplBase e;
    public final int f;
    // Selects which MediaControllerImplBase method run() calls.
    public final int d;
    public final int g;

    public r_2(MediaControllerImplBase mediaControllerImplBase, int firstIndex, int secondIndex, int kind) {
        this.d = kind;
        this.e = mediaControllerImplBase;
        this.f = firstIndex;
        this.g = secondIndex;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession session, int seq) throws RemoteException {
        // Kinds 0 and 1 are matched; 2 or any other value goes to n0. The ints are passed as f,
        // then g, in the order the constructor received them.
        switch (this.d) {
            case 0:
                MediaControllerImplBase.A(this.e, this.f, this.g, session, seq);
                return;
            case 1:
                MediaControllerImplBase.y0(this.e, this.f, this.g, session, seq);
                return;
            default:
                MediaControllerImplBase.n0(this.e, this.f, this.g, session, seq);
                return;
        }
    }
}
