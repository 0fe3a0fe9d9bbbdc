// Stand-in for Glide's entry point (its AAR needs Google's repository, which can't be reached here):
// Glide.with(...) gives a RequestManager that loads images off the main thread.
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class Glide {
    private Glide() {}

    public static RequestManager with(Context context) { return new RequestManager(context); }

    public static RequestManager with(Activity activity) { return new RequestManager(activity); }

    public static RequestManager with(View view) { return new RequestManager(view.getContext()); }
}
