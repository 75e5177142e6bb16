package se.synenia.prenly.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A part of an issue; -1 means the part has no first article or no first spread.
 */
@Serializable
data class IssuePart(
    @SerialName("id") val id: Int = 0,
    @SerialName("name") val name: String? = null,
    @SerialName("slug") val slug: String? = null,
    @SerialName("first_article_id") val firstArticleId: Int = -1,
    @SerialName("first_spread_id") val firstSpreadId: Int = -1
) {
    /**
     * True only when both ids are -1; one valid link, article or spread, makes this false.
     */
    fun hasNoValidIdLinks(): Boolean = firstArticleId == -1 && firstSpreadId == -1
}
