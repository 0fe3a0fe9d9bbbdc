package com.drasaza.app.subtitle;

import android.support.v4.media.session.b_2;

import t2.a_2;

public enum AddonSubtitleStatus {
    LOADING,
    OK,
    FAILED;

    private static final a_2 $ENTRIES = b_2.l(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
