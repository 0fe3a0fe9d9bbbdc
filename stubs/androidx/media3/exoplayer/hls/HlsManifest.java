// Stand-in for media3's HlsManifest (Google's repository can't be reached here): the manifest of an HLS stream. The
// stand-in player reads streams without parsing playlists, so it reports no manifest.
package androidx.media3.exoplayer.hls;

public final class HlsManifest {
    private HlsManifest() {}
}
