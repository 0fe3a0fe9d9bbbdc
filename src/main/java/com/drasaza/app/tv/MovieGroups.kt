package com.drasaza.app.tv

/**
 * Movie files grouped into collections.
 */
data class MovieGroups(
    val groups: List<CollectionGroup>
) {
    /**
     * Find the group containing a specific file index
     */
    fun findGroupContaining(fileIndex: Int): CollectionGroup? {
        return groups.firstOrNull { fileIndex in it.fileIndices }
    }

    /**
     * Get group at specific index
     */
    fun getGroup(index: Int): CollectionGroup? {
        return groups.getOrNull(index)
    }

    /**
     * Get index of group containing a specific file index
     */
    fun getGroupIndex(fileIndex: Int): Int {
        return groups.indexOfFirst { fileIndex in it.fileIndices }
    }
}
