package com.drasaza.app.tv;

public final class BadgeArtworkSizeKt {
    // Width that keeps the artwork's aspect ratio at the badge height, kept between the smaller of height and max width and the max width.
    public static final int badgeArtworkWidth(int artworkWidth, int artworkHeight, int badgeHeight, int maxWidth) {
        int smaller = badgeHeight <= maxWidth ? badgeHeight : maxWidth;
        int minWidth = smaller < 0 ? 0 : smaller;
        if (artworkWidth <= 0 || artworkHeight <= 0) {
            return minWidth;
        }
        long width = Math.round((double) artworkWidth / artworkHeight * badgeHeight);
        return (int) Math.max(minWidth, Math.min(maxWidth < minWidth ? minWidth : maxWidth, width));
    }
}
