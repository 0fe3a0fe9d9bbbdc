/*
 * Runnable holding only a kind and no target object, so each branch calls a static method: kind 0
 * calls RecordingRegistry.notifyListeners, and other kinds call a static method on a Tika class.
 */
package com.drasaza.app.recording;

import org.apache.tika.parser.AbstractExternalProcessParser;
import org.apache.tika.utils.ProcessUtils;

public final class RecordingCleanupTask implements Runnable {
    public final int kind;

    public RecordingCleanupTask(int kind) {
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                RecordingRegistry.notifyListeners();
                return;
            case 1:
                AbstractExternalProcessParser.a();
                return;
            default:
                ProcessUtils.a();
                return;
        }
    }
}
