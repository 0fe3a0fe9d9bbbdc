/*
 * Runnable that passes a MediaControllerHolder and MediaController pair to one of two static
 * methods, chosen by kind when run executes.
 */
package androidx.media3.session;

public final class l_2 implements Runnable {
    public final MediaController f;
    public final MediaControllerHolder e;
    // Selects which target run() calls.
    public final int d;

    public l_2(MediaControllerHolder mediaControllerHolder, MediaController mediaController, int kind) {
        this.d = kind;
        this.e = mediaControllerHolder;
        this.f = mediaController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 goes to MediaController.Builder.a; every other value, for example 1, goes to
        // MediaControllerHolder.i with the same two arguments.
        switch (this.d) {
            case 0:
                MediaController.Builder.a(this.e, this.f);
                return;
            default:
                MediaControllerHolder.i(this.e, this.f);
                return;
        }
    }
}
