/*
 * Contract for an overlay that tracks an active playlist position and progress.
 */
package com.drasaza.app.tv;

public interface PlaylistOverlayAdapter {
    int getActiveItemPosition();
    void setActiveIndex(int playlistIndex);
    void updateCurrentProgress();
}
