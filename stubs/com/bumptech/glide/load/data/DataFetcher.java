// Stand-in for Glide's DataFetcher (its AAR needs Google's repository, which can't be reached here): fetches the
// data of one load and hands it to a callback.
package com.bumptech.glide.load.data;

import com.bumptech.glide.load.DataSource;

public interface DataFetcher<T> {
    interface DataCallback<T> {
        void onDataReady(T data);

        void onLoadFailed(Exception e);
    }

    void loadData(com.bumptech.glide.Priority priority, DataCallback<? super T> callback);

    void cleanup();

    void cancel();

    Class<T> getDataClass();

    DataSource getDataSource();
}
