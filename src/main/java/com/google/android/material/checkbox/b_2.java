/*
 * Rebuilds MaterialCheckBox$SavedState objects from a Parcel for Android's Parcelable machinery.
 */
package com.google.android.material.checkbox;

import android.os.Parcel;
import android.os.Parcelable;

public final class b_2 implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        MaterialCheckBox$SavedState savedState = new MaterialCheckBox$SavedState(parcel);
        // Reads the checked state after the base constructor has consumed its part, so the read
        // order must match the write order; readValue can yield null.
        savedState.checkedState = (Integer) parcel.readValue(MaterialCheckBox$SavedState.class.getClassLoader());
        return savedState;
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new MaterialCheckBox$SavedState[size];
    }
}
