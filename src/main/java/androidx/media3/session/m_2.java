/*
 * Executor adapter that forwards each submitted Runnable to a static method of one owner type.
 * Kind decides both the target method and the cast applied to the stored object.
 */
package androidx.media3.session;

import java.util.concurrent.Executor;

public final class m_2 implements Executor {
    public final Object e;
    // Selects which owner type the runnable is posted through.
    public final int d;

    public m_2(Object target, int kind) {
        this.d = kind;
        this.e = target;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        // The cast follows kind, so the target must match it: kind 1 with a target that is not a
        // MediaLibrarySessionImpl throws ClassCastException on the first execute call, not at
        // construction. Kinds 0 to 2 are matched; any other value goes to MediaSessionImpl.J.
        switch (this.d) {
            case 0:
                MediaControllerHolder.h((MediaControllerHolder) this.e, runnable);
                break;
            case 1:
                MediaLibrarySessionImpl.S((MediaLibrarySessionImpl) this.e, runnable);
                break;
            case 2:
                MediaNotificationManager.b((MediaNotificationManager) this.e, runnable);
                break;
            default:
                MediaSessionImpl.J((MediaSessionImpl) this.e, runnable);
                return;
        }
    }
}
