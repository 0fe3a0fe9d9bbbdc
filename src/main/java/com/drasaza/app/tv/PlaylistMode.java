/*
 * Names three playlist kinds: none, a series or a collection.
 */
package com.drasaza.app.tv;

public enum PlaylistMode {
    NONE,
    SERIES,
    COLLECTION
}
