// Stand-in for androidx.recyclerview's RecyclerView: a ViewGroup that creates and binds one child per
// adapter row (no recycling), lays them out as its LinearLayoutManager or GridLayoutManager says,
// scrolls a focused or requested row into view and reports scrolls and child attach/detach.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates and binds a child for every adapter row at once and never recycles, and the notify calls
 * rebind synchronously, where the library binds only rows near the screen during its next layout
 * pass. Measuring and placing happen in this class rather than in the layout manager, and scrolls
 * jump through scrollTo with no animation or fling.
 */
public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_SETTLING = 2;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private ItemAnimator itemAnimator;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final List<OnChildAttachStateChangeListener> attachListeners = new ArrayList<>();
    private int contentMain;
    private int pendingPosition = NO_POSITION;
    private int pendingOffset;
    private boolean pendingWithOffset;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) adapter.observers.remove(this);
        adapter = newAdapter;
        removeAllViews();
        for (ViewHolder holder : holders) holder.position = NO_POSITION;
        holders.clear();
        if (adapter != null) {
            adapter.observers.add(this);
            rebindAll();
        }
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(LayoutManager manager) {
        // A manager already used by another RecyclerView is taken over silently here, where the
        // library throws IllegalArgumentException.
        if (layoutManager != null) layoutManager.recyclerView = null;
        layoutManager = manager;
        if (manager != null) manager.recyclerView = this;
        requestLayout();
    }

    public ItemAnimator getItemAnimator() {
        return itemAnimator;
    }

    public void setItemAnimator(ItemAnimator animator) {
        itemAnimator = animator;
    }

    /** Every row stays bound here, so there is no cache of detached rows to size. */
    public void setItemViewCacheSize(int size) {
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void addOnChildAttachStateChangeListener(OnChildAttachStateChangeListener listener) {
        attachListeners.add(listener);
    }

    public void scrollToPosition(int position) {
        scrollToPosition(position, 0, false);
    }

    /**
     * Every row in range has a holder here, even one far off-screen that the library would not
     * have bound, so null comes only for positions outside the bound rows.
     */
    public ViewHolder findViewHolderForAdapterPosition(int position) {
        if (position < 0 || position >= holders.size()) return null;
        ViewHolder holder = holders.get(position);
        return holder.position == position ? holder : null;
    }

    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) return holder;
        }
        throw new IllegalArgumentException("View " + child + " is not a direct child of " + this);
    }

    public int getChildAdapterPosition(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) return holder.position;
        }
        return NO_POSITION;
    }

    // ---- binding ----

    @SuppressWarnings("unchecked")
    void rebindAll() {
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            ViewHolder holder = i < holders.size() ? holders.get(i) : null;
            if (holder == null || holder.viewType != type) {
                ViewHolder created = adapter.onCreateViewHolder(this, type);
                created.viewType = type;
                if (holder != null) {
                    holder.position = NO_POSITION;
                    removeViewAt(i);
                    holders.set(i, created);
                } else {
                    holders.add(created);
                }
                addView(created.itemView, i);
                holder = created;
            }
            holder.position = i;
            adapter.onBindViewHolder(holder, i, new ArrayList<>());
        }
        while (holders.size() > count) {
            int last = holders.size() - 1;
            holders.remove(last).position = NO_POSITION;
            removeViewAt(last);
        }
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    void rebindAt(int position, Object payload) {
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder == null || position >= adapter.getItemCount() || adapter.getItemViewType(position) != holder.viewType) {
            rebindAll();
            return;
        }
        List<Object> payloads = new ArrayList<>();
        if (payload != null) payloads.add(payload);
        adapter.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        for (OnChildAttachStateChangeListener l : new ArrayList<>(attachListeners)) l.onChildViewAttachedToWindow(child);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        for (OnChildAttachStateChangeListener l : new ArrayList<>(attachListeners)) l.onChildViewDetachedFromWindow(child);
    }

    // ---- layout ----

    private boolean isVertical() {
        return !(layoutManager instanceof LinearLayoutManager)
                || ((LinearLayoutManager) layoutManager).orientation == LinearLayoutManager.VERTICAL;
    }

    private int spanCount() {
        return layoutManager instanceof GridLayoutManager ? Math.max(1, ((GridLayoutManager) layoutManager).spanCount) : 1;
    }

    private int spanSize(int position, int span) {
        if (!(layoutManager instanceof GridLayoutManager)) return 1;
        return Math.max(1, Math.min(span, ((GridLayoutManager) layoutManager).getSpanSizeLookup().getSpanSize(position)));
    }

    /** Walks the rows in lines of spans; places them when asked; returns the size along the scroll axis. */
    private int arrange(int crossSize, boolean place) {
        boolean vertical = isVertical();
        int span = spanCount();
        int main = 0;
        int lineMain = 0;
        int spanIndex = span;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int size = spanSize(i, span);
            if (spanIndex + size > span) {
                main += lineMain;
                lineMain = 0;
                spanIndex = 0;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cellStart = crossSize * spanIndex / span;
            if (place) {
                int left = getPaddingLeft() + lp.leftMargin + (vertical ? cellStart : main);
                int top = getPaddingTop() + lp.topMargin + (vertical ? main : cellStart);
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
            int extent = vertical
                    ? child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
                    : child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            lineMain = Math.max(lineMain, extent);
            spanIndex += size;
        }
        return main + lineMain;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        boolean vertical = isVertical();
        int span = spanCount();
        int crossSpec = vertical ? widthSpec : heightSpec;
        int crossPad = vertical ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int mainPad = vertical ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int crossMode = MeasureSpec.getMode(crossSpec);
        int crossSize = Math.max(0, MeasureSpec.getSize(crossSpec) - crossPad);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int maxCross = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cell = crossSize * spanSize(i, span) / span;
            int cellSpec = MeasureSpec.makeMeasureSpec(cell, crossMode);
            if (vertical) {
                child.measure(getChildMeasureSpec(cellSpec, lp.leftMargin + lp.rightMargin, lp.width),
                        getChildMeasureSpec(unspecified, lp.topMargin + lp.bottomMargin, lp.height));
                maxCross = Math.max(maxCross, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            } else {
                child.measure(getChildMeasureSpec(unspecified, lp.leftMargin + lp.rightMargin, lp.width),
                        getChildMeasureSpec(cellSpec, lp.topMargin + lp.bottomMargin, lp.height));
                maxCross = Math.max(maxCross, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
        }
        int main = arrange(crossSize, false) + mainPad;
        int cross = maxCross * span + crossPad;
        setMeasuredDimension(resolveSize(vertical ? cross : main, widthSpec), resolveSize(vertical ? main : cross, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean vertical = isVertical();
        int crossSize = vertical ? getWidth() - getPaddingLeft() - getPaddingRight() : getHeight() - getPaddingTop() - getPaddingBottom();
        contentMain = arrange(Math.max(0, crossSize), true);
        if (pendingPosition != NO_POSITION) {
            int position = pendingPosition;
            pendingPosition = NO_POSITION;
            scrollToPosition(position, pendingOffset, pendingWithOffset);
        } else {
            scrollMainTo(vertical ? getScrollY() : getScrollX());
        }
    }

    // ---- scrolling ----

    private int viewMain() {
        return isVertical() ? getHeight() : getWidth();
    }

    private void scrollMainTo(int target) {
        boolean vertical = isVertical();
        int mainPad = vertical ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int max = Math.max(0, contentMain + mainPad - viewMain());
        int clamped = Math.max(0, Math.min(max, target));
        if (vertical) scrollTo(0, clamped); else scrollTo(clamped, 0);
    }

    /** Scrolls row [position] to [offset] from the start, or just far enough to show it. */
    void scrollToPosition(int position, int offset, boolean withOffset) {
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder == null) return;
        if (isLayoutRequested() || !isLaidOut()) {
            pendingPosition = position;
            pendingOffset = offset;
            pendingWithOffset = withOffset;
            return;
        }
        scrollChildIntoView(holder.itemView, offset, withOffset);
    }

    private void scrollChildIntoView(View child, int offset, boolean withOffset) {
        boolean vertical = isVertical();
        int start = vertical ? child.getTop() : child.getLeft();
        int end = vertical ? child.getBottom() : child.getRight();
        int padStart = vertical ? getPaddingTop() : getPaddingLeft();
        int padEnd = vertical ? getPaddingBottom() : getPaddingRight();
        int scroll = vertical ? getScrollY() : getScrollX();
        if (withOffset) {
            scroll = start - padStart - offset;
        } else if (start - padStart < scroll) {
            scroll = start - padStart;
        } else if (end + padEnd > scroll + viewMain()) {
            scroll = end + padEnd - viewMain();
        }
        scrollMainTo(scroll);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (isLayoutRequested() || !isLaidOut()) return;
        int before = isVertical() ? getScrollY() : getScrollX();
        scrollChildIntoView(child, 0, false);
        if (before != (isVertical() ? getScrollY() : getScrollX())) {
            dispatchScrollState(SCROLL_STATE_SETTLING);
            dispatchScrollState(SCROLL_STATE_IDLE);
        }
    }

    private void dispatchScrollState(int state) {
        for (OnScrollListener l : new ArrayList<>(scrollListeners)) l.onScrollStateChanged(this, state);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrolled(this, l - oldl, t - oldt);
    }

    /** Adapter position of the first (or last) row that shows inside the view, or NO_POSITION. */
    int findVisiblePosition(boolean first) {
        boolean vertical = isVertical();
        int scroll = vertical ? getScrollY() : getScrollX();
        int found = NO_POSITION;
        for (ViewHolder holder : holders) {
            View v = holder.itemView;
            int start = vertical ? v.getTop() : v.getLeft();
            int end = vertical ? v.getBottom() : v.getRight();
            if (v.getVisibility() == VISIBLE && end > start && end > scroll && start < scroll + viewMain()) {
                found = holder.position;
                if (first) break;
            }
        }
        return found;
    }

    // ---- layout params ----

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Rows default to filling the cross axis here; the library asks the layout manager, whose
        // LinearLayoutManager default wraps content both ways, and throws when no manager is set.
        return isVertical()
                ? new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    // ---- nested types ----

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView rv : new ArrayList<>(observers)) rv.rebindAll();
        }

        public final void notifyItemChanged(int position) {
            notifyItemChanged(position, null);
        }

        public final void notifyItemChanged(int position, Object payload) {
            for (RecyclerView rv : new ArrayList<>(observers)) rv.rebindAt(position, payload);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int viewType;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        /**
         * Both positions are the same value here, since nested adapters are not modeled; in the
         * library they differ under ConcatAdapter.
         */
        public final int getAbsoluteAdapterPosition() {
            return position;
        }

        public final int getBindingAdapterPosition() {
            return position;
        }
    }

    /** Places the rows; LinearLayoutManager and GridLayoutManager say how. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    /**
     * Holds nothing, and no add, remove or change animation ever runs in this stub.
     */
    public abstract static class ItemAnimator {
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public interface OnChildAttachStateChangeListener {
        void onChildViewAttachedToWindow(View view);

        void onChildViewDetachedFromWindow(View view);
    }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
