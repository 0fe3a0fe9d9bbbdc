package com.drasaza.app.tv;

import Q3.k_2;
import w0.a_2;

public final class BadgeArtworkSizeKt {
    // Width that keeps the artwork's aspect ratio at the badge height, kept between the smaller of height and max width and the max width.
    public static final int badgeArtworkWidth(int artworkWidth, int artworkHeight, int badgeHeight, int maxWidth) {
        int smaller = badgeHeight <= maxWidth ? badgeHeight : maxWidth;
        int minWidth = smaller < 0 ? 0 : smaller;
        if (artworkWidth <= 0 || artworkHeight <= 0) {
            return minWidth;
        }
        return a_2.p(k_2.B((double) artworkWidth / artworkHeight * badgeHeight), minWidth, maxWidth < minWidth ? minWidth : maxWidth);
    }
}
