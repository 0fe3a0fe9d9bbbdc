package com.google.android.material.checkbox;

import android.os.Parcel;
import android.os.Parcelable;

public final class b_2 implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        MaterialCheckBox$SavedState materialCheckBox$SavedState = new MaterialCheckBox$SavedState(parcel);
        materialCheckBox$SavedState.checkedState = (Integer) parcel.readValue(MaterialCheckBox$SavedState.class.getClassLoader());
        return materialCheckBox$SavedState;
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new MaterialCheckBox$SavedState[size];
    }
}
