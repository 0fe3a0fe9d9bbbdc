// Stand-in for Glide's RequestBuilder (its AAR needs Google's repository, which can't be reached here): fetches the
// model (http(s) URL, file path or content uri) on a worker thread, decodes it and sets it on the target view
// on the main thread, telling the listener first.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps no memory or disk cache and decodes each image at full size, so every into() fetches it
 * again and the listener always hears DataSource.REMOTE, whereas Glide reports the real source and
 * downsamples to the view's size.
 */
public final class RequestBuilder<T> {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "GlideStandIn");
        t.setDaemon(true);
        return t;
    });

    private final RequestManager manager;
    private final Object model;
    private ImageView.ScaleType scaleType;
    private RequestListener<T> listener;

    RequestBuilder(RequestManager manager, Object model) {
        this.manager = manager;
        this.model = model;
    }

    /**
     * In this stub centerCrop, centerInside and fitCenter only set the view's scale type, whereas
     * Glide applies them as transformations to the bitmap and leaves the ImageView's scale type as
     * it is.
     */
    public RequestBuilder<T> centerCrop() { scaleType = ImageView.ScaleType.CENTER_CROP; return this; }

    public RequestBuilder<T> centerInside() { scaleType = ImageView.ScaleType.CENTER_INSIDE; return this; }

    public RequestBuilder<T> fitCenter() { scaleType = ImageView.ScaleType.FIT_CENTER; return this; }

    public RequestBuilder<T> listener(RequestListener<T> listener) { this.listener = listener; return this; }

    @SuppressWarnings("unchecked")
    public Target<T> into(ImageView view) {
        // This stub makes no main-thread check, unlike Glide, whose into(ImageView) throws when it
        // is called off the main thread.
        Object token = new Object();
        synchronized (RequestManager.BOUND) {
            RequestManager.BOUND.put(view, token);
        }
        if (scaleType != null) view.setScaleType(scaleType);
        Target<T> target = (Target<T>) new ImageViewTarget(view);
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Drawable drawable = null;
            GlideException error = null;
            try {
                Bitmap bitmap = decode();
                if (bitmap == null) throw new IOException("Could not decode " + model);
                drawable = new BitmapDrawable(manager.context.getResources(), bitmap);
            } catch (IOException | RuntimeException e) {
                error = new GlideException("Failed to load resource", e);
            }
            Drawable result = drawable;
            GlideException failure = error;
            main.post(() -> {
                synchronized (RequestManager.BOUND) {
                    if (RequestManager.BOUND.get(view) != token) return;
                }
                if (result != null) {
                    if (listener == null || !listener.onResourceReady((T) result, model, target, DataSource.REMOTE, true)) {
                        view.setImageDrawable(result);
                    }
                } else if (listener == null || !listener.onLoadFailed(failure, model, target, true)) {
                    view.setImageDrawable(null);
                }
            });
        });
        return target;
    }

    private Bitmap decode() throws IOException {
        if (model == null) throw new IOException("Model is null");
        String s = model.toString();
        Uri uri = Uri.parse(s);
        String scheme = uri.getScheme();
        InputStream in;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection c = (HttpURLConnection) new URL(s).openConnection();
            c.setConnectTimeout(15_000);
            c.setReadTimeout(15_000);
            if (c.getResponseCode() / 100 != 2) throw new IOException("HTTP " + c.getResponseCode() + " for " + s);
            in = c.getInputStream();
        } else if ("content".equals(scheme) || "android.resource".equals(scheme)) {
            in = manager.context.getContentResolver().openInputStream(uri);
        } else {
            in = new FileInputStream(scheme == null ? s : uri.getPath());
        }
        try (InputStream stream = in) {
            return BitmapFactory.decodeStream(stream);
        }
    }
}
