// Stand-in for media3's PlayerView (Google's repository can't be reached here): a frame holding the player's
// subtitle view; it keeps the player and the controller settings, and reports controller visibility.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import androidx.media3.common.Player;

/**
 * Holds no video surface or controller UI: setPlayer only stores the player, so neither video nor
 * cues reach the views, and the resize mode and keep-content flag are only stored.
 */
public class PlayerView extends FrameLayout {
    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    private final SubtitleView subtitleView;
    private Player player;
    private boolean controllerAutoShow = true;
    private boolean keepContentOnPlayerReset;
    private boolean useController = true;
    private boolean controllerVisible;
    private ControllerVisibilityListener controllerVisibilityListener;

    public PlayerView(Context context) { this(context, null); }

    public PlayerView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        subtitleView = new SubtitleView(context);
        addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Player getPlayer() { return player; }

    public void setPlayer(Player player) { this.player = player; }

    public SubtitleView getSubtitleView() { return subtitleView; }

    public void setControllerAutoShow(boolean autoShow) { controllerAutoShow = autoShow; }

    public boolean getControllerAutoShow() { return controllerAutoShow; }

    public void setKeepContentOnPlayerReset(boolean keep) { keepContentOnPlayerReset = keep; }

    public void setUseController(boolean use) {
        useController = use;
        if (!use) hideController();
    }

    public boolean getUseController() { return useController; }

    public void setControllerVisibilityListener(ControllerVisibilityListener listener) { controllerVisibilityListener = listener; }

    public void showController() { setControllerVisible(useController); }

    public void hideController() { setControllerVisible(false); }

    public boolean isControllerFullyVisible() { return controllerVisible; }

    private void setControllerVisible(boolean visible) {
        if (visible == controllerVisible) return;
        controllerVisible = visible;
        if (controllerVisibilityListener != null) controllerVisibilityListener.onVisibilityChanged(visible ? View.VISIBLE : View.GONE);
    }

    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    public void setResizeMode(int resizeMode) { this.resizeMode = resizeMode; requestLayout(); }

    public int getResizeMode() { return resizeMode; }
}
