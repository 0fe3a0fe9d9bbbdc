// Stand-in for Glide's GlideUrl (its AAR needs Google's repository, which can't be reached here): a url to load.
package com.bumptech.glide.load.model;

import com.bumptech.glide.load.Key;
import java.net.MalformedURLException;
import java.net.URL;

public final class GlideUrl implements Key {
    private final String url;

    public GlideUrl(String url) { this.url = url; }

    public URL toURL() throws MalformedURLException { return new URL(url); }

    public String toStringUrl() { return url; }

    @Override
    public boolean equals(Object o) { return o instanceof GlideUrl && url.equals(((GlideUrl) o).url); }

    @Override
    public int hashCode() { return url.hashCode(); }

    @Override
    public String toString() { return url; }
}
