/*
 * Creates a single static Object named lock at class initialization, plus an INSTANCE with no
 * state; every caller sees the same lock object.
 */
package com.drasaza.app.profiles;

public final class NativeProfileMigrationGate {

    public static final Object lock;
    public static final NativeProfileMigrationGate INSTANCE;

    static {
        INSTANCE = new NativeProfileMigrationGate();
        lock = new Object();
    }

    private NativeProfileMigrationGate() {
    }
}
