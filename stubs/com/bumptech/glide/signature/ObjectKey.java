// Stand-in for Glide's ObjectKey (its AAR needs Google's repository, which can't be reached here): a key made of one object.
package com.bumptech.glide.signature;

import com.bumptech.glide.load.Key;

public final class ObjectKey implements Key {
    private final Object object;

    public ObjectKey(Object object) { this.object = object; }

    @Override
    public boolean equals(Object o) { return o instanceof ObjectKey && object.equals(((ObjectKey) o).object); }

    @Override
    public int hashCode() { return object.hashCode(); }

    @Override
    public String toString() { return "ObjectKey{" + object + "}"; }
}
