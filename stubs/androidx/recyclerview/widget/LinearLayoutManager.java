// Stand-in for androidx.recyclerview's LinearLayoutManager: the orientation that the RecyclerView
// stand-in lays its rows out in, and the called queries and scrolls.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    final int orientation;
    private boolean itemPrefetchEnabled = true;
    private int initialPrefetchItemCount = 2;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /** Rows run in adapter order; the callers never ask for a reversed layout. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }

    /** Every row is bound up front by the stand-in, so prefetch settings are only kept. */
    public boolean isItemPrefetchEnabled() {
        return itemPrefetchEnabled;
    }

    public void setItemPrefetchEnabled(boolean enabled) {
        itemPrefetchEnabled = enabled;
    }

    public int getInitialPrefetchItemCount() {
        return initialPrefetchItemCount;
    }

    public void setInitialPrefetchItemCount(int count) {
        initialPrefetchItemCount = count;
    }

    public int findFirstVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findVisiblePosition(true);
    }

    public int findLastVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findVisiblePosition(false);
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        if (recyclerView != null) recyclerView.scrollToPosition(position, offset, true);
    }
}
