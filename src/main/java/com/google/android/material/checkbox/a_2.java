/*
 * Holds the owner given at construction, plus a second field that starts null.
 */
package com.google.android.material.checkbox;

public final class a_2 {
    public v0.b_2 a;
    public final c_2 b;

    public a_2(c_2 owner) {
        this.b = owner;
    }
}
