package se.synenia.storage.model.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Whether the app may ask the user to rate it. */
@Serializable
data class RatingSystemStorage(
    @SerialName("allow_rating")
    val isAllowingRating: Boolean = false,
)
