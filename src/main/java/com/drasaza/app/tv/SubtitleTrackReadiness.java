/*
 * Allows subtitle selection only after onReady and before the next onMediaReplacement, and only
 * while the caller's track groups are ready. The flag starts false.
 */
package com.drasaza.app.tv;

public final class SubtitleTrackReadiness {
    private boolean discovered;

    public final void onMediaReplacement() {
        discovered = false;
    }

    public final void onReady() {
        discovered = true;
    }

    public final boolean canSelect(boolean trackGroupsReady) {
        return discovered && trackGroupsReady;
    }
}
