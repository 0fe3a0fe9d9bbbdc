// Stand-in for media3's Player interface (Google's repository can't be reached here): the members the app calls.
package androidx.media3.common;

import androidx.media3.common.text.CueGroup;
import java.util.List;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int DISCONTINUITY_REASON_AUTO_TRANSITION = 0;
    int DISCONTINUITY_REASON_SEEK = 1;
    int MEDIA_ITEM_TRANSITION_REASON_REPEAT = 0;
    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    int EVENT_MEDIA_ITEM_TRANSITION = 1;
    int EVENT_TRACKS_CHANGED = 2;
    int EVENT_RENDERED_FIRST_FRAME = 26;
    int EVENT_PLAYBACK_STATE_CHANGED = 4;
    int EVENT_PLAY_WHEN_READY_CHANGED = 5;
    int EVENT_IS_PLAYING_CHANGED = 7;
    int EVENT_POSITION_DISCONTINUITY = 11;
    int EVENT_PLAYER_ERROR = 10;

    /** Player events; every method does nothing unless overridden. */
    interface Listener {
        default void onEvents(Player player, Events events) {}
        default void onPlaybackStateChanged(int playbackState) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        default void onPlayerError(PlaybackException error) {}
        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}
        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}
        default void onTracksChanged(Tracks tracks) {}
        default void onCues(CueGroup cueGroup) {}
        default void onRenderedFirstFrame() {}
        default void onAudioSessionIdChanged(int audioSessionId) {}
    }

    /** The set of events that happened in one iteration of the player's loop. */
    final class Events {
        private final int[] events;

        public Events(int... events) { this.events = events; }

        public boolean contains(int event) {
            for (int e : events) if (e == event) return true;
            return false;
        }

        public boolean containsAny(int... any) {
            for (int e : any) if (contains(e)) return true;
            return false;
        }
    }

    /** A position in the current media item. */
    final class PositionInfo {
        public final MediaItem mediaItem;
        public final int mediaItemIndex;
        public final long positionMs;
        public final long contentPositionMs;

        public PositionInfo(MediaItem mediaItem, int mediaItemIndex, long positionMs) {
            this.mediaItem = mediaItem;
            this.mediaItemIndex = mediaItemIndex;
            this.positionMs = positionMs;
            // The content position always equals the position here; in media3 the two differ while
            // an ad plays.
            this.contentPositionMs = positionMs;
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);

    void setMediaItem(MediaItem mediaItem, long startPositionMs);

    void setMediaItems(List<MediaItem> mediaItems);

    MediaItem getCurrentMediaItem();

    int getMediaItemCount();

    int getPlaybackState();

    PlaybackException getPlayerError();

    void prepare();

    void play();

    void pause();

    void stop();

    void release();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    boolean isPlaying();

    void seekTo(long positionMs);

    void seekToDefaultPosition();

    long getDuration();

    long getCurrentPosition();

    long getBufferedPosition();

    long getTotalBufferedDuration();

    void setPlaybackSpeed(float speed);

    Tracks getCurrentTracks();

    Object getCurrentManifest();

    void setVolume(float volume);

    float getVolume();
}
