/*
 * Function of type t_2 that turns a LibraryResult into an E_2 future by delegating to one of two
 * MediaLibraryServiceLegacyStub methods chosen by kind.
 */
package androidx.media3.session;

public final class p0_2 implements com.google.common.util.concurrent.t_2 {
    public final MediaLibraryServiceLegacyStub e;
    // Selects which MediaLibraryServiceLegacyStub mapping apply() uses.
    public final int d;

    public p0_2(MediaLibraryServiceLegacyStub mediaLibraryServiceLegacyStub, int kind) {
        this.d = kind;
        this.e = mediaLibraryServiceLegacyStub;
    }

    @Override // com.google.common.util.concurrent.t_2
    public com.google.common.util.concurrent.E_2 apply(Object libraryResult) {
        // The input is cast to LibraryResult here. Kind 0 selects l; any other value selects n.
        switch (this.d) {
            case 0:
                return MediaLibraryServiceLegacyStub.l(this.e, (LibraryResult) libraryResult);
            default:
                return MediaLibraryServiceLegacyStub.n(this.e, (LibraryResult) libraryResult);
        }
    }
}
