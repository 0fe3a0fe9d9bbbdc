// Stand-in for media3's LoadControl (Google's repository can't be reached here): the player's buffering targets.
package androidx.media3.exoplayer;

public interface LoadControl {}
