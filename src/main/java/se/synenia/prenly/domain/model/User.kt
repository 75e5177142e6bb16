package se.synenia.prenly.domain.model

import kotlinx.serialization.Serializable

/** The signed-in user as stored in Preferences (JSON); a new User() is the signed-out user. */
@Serializable
class User : java.io.Serializable
