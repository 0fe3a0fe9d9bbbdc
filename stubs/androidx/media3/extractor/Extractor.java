// Stand-in for media3's Extractor (Google's repository can't be reached here): a container parser. The stand-in
// player reads streams without parsing them, so an extractor only names its container.
package androidx.media3.extractor;

public interface Extractor {
    String getContainer();
}
