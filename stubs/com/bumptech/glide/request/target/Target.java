// Stand-in for Glide's Target (its AAR needs Google's repository, which can't be reached here): where a result goes.
package com.bumptech.glide.request.target;

public interface Target<R> {
    void onResourceReady(R resource);
}
