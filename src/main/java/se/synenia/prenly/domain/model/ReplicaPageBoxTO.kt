package se.synenia.prenly.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A tappable area on a replica page as delivered with the issue: a link (url) or an article
 * (articleId). Position and size are fractions of the page.
 */
@Serializable
data class ReplicaPageBoxTO(
    @SerialName("id") val id: String? = null,
    @SerialName("type") val type: String? = null,
    @SerialName("left") val left: Double = 0.0,
    @SerialName("top") val top: Double = 0.0,
    @SerialName("width") val width: Double = 0.0,
    @SerialName("height") val height: Double = 0.0,
    @SerialName("url") val url: String? = null,
    @SerialName("article_id") val articleId: Int? = null
) : java.io.Serializable
