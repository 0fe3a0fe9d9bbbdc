/*
 * Holds one int and a kind and serves four roles: a PlayerWrapper consumer, a remote-controller
 * task, a Player.Listener event and a notification-ID provider. Only the consumer and
 * controller-task roles read kind. The listener event and the ID provider pass the int straight to
 * a single target.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class s_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask, Consumer, DefaultMediaNotificationProvider.NotificationIdProvider {
    public final int e;
    // Selects which target method accept() and run() call.
    public final int d;

    public s_2(int index, int kind) {
        this.d = kind;
        this.e = index;
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object wrapper) {
        // Matches 3, 4 and 5; any other value, for example 0 or 1, calls t.
        switch (this.d) {
            case 3:
                MediaSessionStub.l(this.e, (PlayerWrapper) wrapper);
                return;
            case 4:
                MediaSessionStub.v(this.e, (PlayerWrapper) wrapper);
                return;
            case 5:
                MediaSessionStub.Q(this.e, (PlayerWrapper) wrapper);
                return;
            default:
                MediaSessionStub.t(this.e, (PlayerWrapper) wrapper);
                return;
        }
    }

    @Override // androidx.media3.session.DefaultMediaNotificationProvider.NotificationIdProvider
    public int getNotificationId(MediaSession session) {
        // Returns whatever DefaultMediaNotificationProvider.Builder.a computes from the stored int
        // and the session; kind plays no part.
        return DefaultMediaNotificationProvider.Builder.a(this.e, session);
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        MediaControllerImplBase.F(this.e, (Player.Listener) listener);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controller, int seq) {
        // Only 1 is matched; other kinds call c. Kind 1 therefore means t on the consumer side but
        // s here.
        switch (this.d) {
            case 1:
                MediaSessionImpl.PlayerListener.s(this.e, controller, seq);
                return;
            default:
                MediaSessionImpl.PlayerListener.c(this.e, controller, seq);
                return;
        }
    }
}
