package se.synenia.prenly.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing name decodes as the empty string; a missing color stays null.
 */
@Serializable
data class Section(
    @SerialName("id") val id: Int = 0,
    @SerialName("name") val name: String = "",
    @SerialName("slug") val slug: String? = null,
    // Hex colour string such as "#cc0000", or null for the app's default colour.
    @SerialName("color") val color: String? = null,
    @SerialName("article_ids") val articleIds: List<Int> = emptyList()
)
