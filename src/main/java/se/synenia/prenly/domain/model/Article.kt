package se.synenia.prenly.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One article's content; document is the article body, present when fetched with its document.
 */
@Serializable
data class Article(
    @SerialName("id") val id: Int = 0,
    @SerialName("external_id") val externalId: String? = null,
    @SerialName("name") val name: String? = null,
    @SerialName("slug") val slug: String? = null,
    @SerialName("section_slug") val sectionSlug: String? = null,
    @SerialName("relative_path") val relativePath: String? = null,
    @SerialName("type") val type: String? = null,
    @SerialName("sub_type") val subType: String? = null,
    @SerialName("document") val document: String? = null
)
