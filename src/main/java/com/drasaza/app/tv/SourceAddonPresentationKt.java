package com.drasaza.app.tv;

/**
 * Picks the first non-blank value as the label and, when it differs from the
 * label, a second value (the third argument, else the second). Returns null
 * when all three are blank.
 */
public final class SourceAddonPresentationKt {

    public static final m2.g_2 sourceAddonPresentation(
            String sourceDisplayName, String sourceAddonName,
            String sourceAddonLogoUrl) {
        String name = sourceDisplayName;
        if (name == null || I2.p_2.h0(name)) {
            name = null;
        }
        String primary = sourceAddonName;
        if (primary == null || I2.p_2.h0(primary)) {
            primary = null;
        }
        String secondary = sourceAddonLogoUrl;
        if (secondary == null || I2.p_2.h0(secondary)) {
            secondary = null;
        }
        String label;
        if (name != null) {
            label = name;
        } else if (primary != null) {
            label = primary;
        } else if (secondary != null) {
            label = secondary;
        } else {
            return null;
        }
        String logoUrl;
        if (secondary != null) {
            logoUrl = secondary;
        } else {
            logoUrl = primary;
        }
        if (logoUrl != null && logoUrl.equals(label)) {
            logoUrl = null;
        }
        return new m2.g_2(label, logoUrl);
    }

}
