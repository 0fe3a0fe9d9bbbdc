/*
 * Three-state status enum whose getEntries returns a Kotlin EnumEntries list, built once from
 * values() in declaration order.
 */
package com.drasaza.app.subtitle;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AddonSubtitleStatus {
    LOADING,
    OK,
    FAILED;

    private static final EnumEntries<AddonSubtitleStatus> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<AddonSubtitleStatus> getEntries() {
        return ENTRIES;
    }
}
