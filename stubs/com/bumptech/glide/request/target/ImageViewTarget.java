// Stand-in for Glide's ImageViewTarget (its AAR needs Google's repository, which can't be reached here).
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewTarget implements Target<Drawable> {
    private final ImageView view;

    public ImageViewTarget(ImageView view) { this.view = view; }

    public ImageView getView() { return view; }

    @Override
    public void onResourceReady(Drawable resource) { view.setImageDrawable(resource); }
}
