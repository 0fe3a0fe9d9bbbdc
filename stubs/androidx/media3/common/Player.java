// Stand-in for media3's Player interface (Google's repository can't be reached here): the members the app calls.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int getMediaItemCount();

    int getPlaybackState();

    void stop();

    void prepare();

    void setPlaybackSpeed(float speed);
}
