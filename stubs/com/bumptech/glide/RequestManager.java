// Stand-in for Glide's RequestManager (its AAR needs Google's repository, which can't be reached here): starts
// loads and clears the load bound to a view.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import java.util.Map;
import java.util.WeakHashMap;

public final class RequestManager {
    /** The latest request bound to each view; a newer load or clear() makes older results stale. */
    static final Map<View, Object> BOUND = new WeakHashMap<>();

    final Context context;

    RequestManager(Context context) { this.context = context; }

    public RequestBuilder<Drawable> load(Object model) { return new RequestBuilder<>(this, model); }

    public RequestBuilder<Drawable> load(String url) { return new RequestBuilder<>(this, url); }

    public void clear(View view) {
        synchronized (BOUND) {
            BOUND.remove(view);
        }
        if (view instanceof ImageView) ((ImageView) view).setImageDrawable(null);
    }
}
