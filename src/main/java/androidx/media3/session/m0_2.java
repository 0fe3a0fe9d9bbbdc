/*
 * Runnable that pairs a future of type E_2 with a legacy MediaBrowserServiceCompat.Result and,
 * when run, hands both to one of three MediaLibraryServiceLegacyStub methods picked by kind. No
 * work happens at construction; the stored references are read only inside run.
 */
package androidx.media3.session;

import androidx.media3.session.legacy.MediaBrowserServiceCompat;

public final class m0_2 implements Runnable {
    public final com.google.common.util.concurrent.E_2 e;
    public final MediaBrowserServiceCompat.Result f;
    // Selects which MediaLibraryServiceLegacyStub method run() calls.
    public final int d;

    public m0_2(com.google.common.util.concurrent.E_2 future, MediaBrowserServiceCompat.Result result, int kind) {
        this.d = kind;
        this.e = future;
        this.f = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 and 1 are matched; 2 or any other value takes the p branch, each with the future
        // first and the result second.
        switch (this.d) {
            case 0:
                MediaLibraryServiceLegacyStub.d(this.e, this.f);
                return;
            case 1:
                MediaLibraryServiceLegacyStub.i(this.e, this.f);
                return;
            default:
                MediaLibraryServiceLegacyStub.p(this.e, this.f);
                return;
        }
    }
}
