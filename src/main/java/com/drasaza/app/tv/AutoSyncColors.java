/*
 * Each long literal exceeds Integer.MAX_VALUE, so the int cast keeps the same 32 bits as a
 * negative int; the singleton carries no state.
 */
package com.drasaza.app.tv;

// ARGB colors of the auto-sync status indicator.
public final class AutoSyncColors {
    public static final int BUSY = ((int) 4286307583L);
    public static final int FAIL = ((int) 4293443707L);
    public static final AutoSyncColors INSTANCE;
    public static final int OK = ((int) 4286767277L);

    static {
        INSTANCE = new AutoSyncColors();
    }

    private AutoSyncColors() {
    }
}
