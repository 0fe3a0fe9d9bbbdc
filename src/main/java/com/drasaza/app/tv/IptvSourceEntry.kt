package com.drasaza.app.tv

/** A playlist source of the guide (a provider, the favorites, a user list). */
data class IptvSourceEntry(
    val id: String,
    val name: String,
    val isFavorites: Boolean,
    val isContinue: Boolean,
    val isXtream: Boolean,
    val isList: Boolean,
    val listId: String?,
    val connectionResourceId: String?,
    val connectionResourceRevision: Long?,
)
