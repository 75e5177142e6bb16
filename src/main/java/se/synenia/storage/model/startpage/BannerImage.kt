/*
 * Serializable banner image: an optional URL, with width and height defaulting to 0.
 */
package se.synenia.storage.model.startpage

import kotlinx.serialization.Serializable

@Serializable
data class BannerImage(
    val url: String? = null,
    val width: Int = 0,
    val height: Int = 0
)
