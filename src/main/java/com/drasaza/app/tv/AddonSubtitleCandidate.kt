/*
 * Holds an addon id, a loading flag and preferred indices as read-only values.
 */
package com.drasaza.app.tv

data class AddonSubtitleCandidate(
    val addonId: String,
    val loading: Boolean,
    val preferredIndices: List<Int>
)
