// Stand-in for media3-exoplayer's RenderersFactory (Google's repository can't be reached here): the factory the player is built with; the app calls none of its members.
package androidx.media3.exoplayer;

public interface RenderersFactory {
}
