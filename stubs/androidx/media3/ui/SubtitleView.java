// Stand-in for media3's SubtitleView (Google's repository can't be reached here): shows the current cues' text
// in one TextView, with the style and size the app sets.
package androidx.media3.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.media3.common.text.Cue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Joins every cue's text into one bottom-centred TextView, ignoring cue positions and bitmap cues
 * that media3 draws one by one.
 */
public class SubtitleView extends FrameLayout {
    private final TextView text;
    private List<Cue> cues = Collections.emptyList();
    private boolean applyEmbeddedStyles = true;
    private boolean applyEmbeddedFontSizes = true;

    public SubtitleView(Context context) { this(context, null); }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setCues(List<Cue> cues) {
        this.cues = cues == null ? Collections.emptyList() : new ArrayList<>(cues);
        List<CharSequence> lines = new ArrayList<>();
        for (Cue c : this.cues) if (c.text != null) lines.add(applyEmbeddedStyles ? c.text : c.text.toString());
        text.setText(TextUtils.join("\n", lines));
    }

    public List<Cue> getCues() { return cues; }

    public void setApplyEmbeddedStyles(boolean apply) { applyEmbeddedStyles = apply; }

    /**
     * Stored but never read here.
     */
    public void setApplyEmbeddedFontSizes(boolean apply) { applyEmbeddedFontSizes = apply; }

    public void setFixedTextSize(int unit, float size) { text.setTextSize(unit, size); }

    /**
     * The size is fixed from the height at call time, at least 1 px, so resizing does not rescale
     * it as media3 does.
     */
    public void setFractionalTextSize(float fractionOfHeight) {
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1, getHeight()) * fractionOfHeight);
    }

    public void setStyle(CaptionStyleCompat style) {
        text.setTextColor(style.foregroundColor);
        text.setBackgroundColor(style.backgroundColor);
        if (style.typeface != null) text.setTypeface(style.typeface);
        if (style.edgeType == CaptionStyleCompat.EDGE_TYPE_OUTLINE || style.edgeType == CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW) {
            text.setShadowLayer(4f, style.edgeType == CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW ? 2f : 0f,
                style.edgeType == CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW ? 2f : 0f, style.edgeColor);
        } else {
            text.setShadowLayer(0f, 0f, 0f, 0);
        }
    }

    /** The text view that shows the cues. */
    public TextView getTextView() { return text; }

    // Added by types-4 for SubtitleControlsLiftController: the space under the cues, as a fraction of the height.
    private float bottomPaddingFraction;

    public void setBottomPaddingFraction(float fraction) {
        bottomPaddingFraction = fraction;
        applyBottomPadding(getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyBottomPadding(h);
    }

    private void applyBottomPadding(int height) {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), Math.round(bottomPaddingFraction * height));
    }
}
