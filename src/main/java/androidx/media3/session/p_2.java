/*
 * Holds two int arguments and a kind. It acts as a PlayerWrapper consumer that calls a
 * MediaSessionStub method, and as a Player.Listener event that calls MediaControllerImplBase.s.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class p_2 implements ListenerSet.Event, Consumer {
    public final int e;
    public final int f;
    // Selects which MediaSessionStub method accept() calls.
    public final int d;

    public p_2(int firstIndex, int secondIndex, int kind) {
        this.d = kind;
        this.e = firstIndex;
        this.f = secondIndex;
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object wrapper) {
        // Kind 1 selects T; 0 or any other value selects d0. Both receive e, then f, then the
        // wrapper.
        switch (this.d) {
            case 1:
                MediaSessionStub.T(this.e, this.f, (PlayerWrapper) wrapper);
                return;
            default:
                MediaSessionStub.d0(this.e, this.f, (PlayerWrapper) wrapper);
                return;
        }
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        // Kind is ignored; only the two ints and the listener reach s.
        MediaControllerImplBase.s(this.e, this.f, (Player.Listener) listener);
    }
}
