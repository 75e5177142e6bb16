/*
 * Holds the login state, user, favorites and a string map of global event data.
 */
package se.synenia.prenly.domain.model

data class Me(
    val isLoggedIn: Boolean,
    val user: User,
    val globalEventData: Map<String, String>,
    val favorites: Favorites
)
