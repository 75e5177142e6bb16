/*
 * Pairs a user with whether that user is currently signed in.
 */
package se.synenia.prenly.domain.model

data class UserWithLoginStatus(
    val user: User,
    val isLoggedIn: Boolean,
)
