/*
 * A start page part that lists articles, decoded under the "articles" discriminator; its title ids
 * come from its params.
 */
package se.synenia.prenly.domain.model.startpage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("articles")
data class StartPagePartArticles(
    @SerialName("id")
    private val _id: Int? = 0,
    val params: ArticlesParams? = null
) : StartPagePart {

    /**
     * A null id from JSON is read as 0.
     */
    val id: Int
        get() = _id ?: 0

    /**
     * Parts built from a map get id -1.
     */
    constructor(params: Map<String, Any?>?) : this(-1, ArticlesParams.fromMap(params))

    /**
     * Params must be non-null here, or the !! throws.
     */
    override val titleIds: List<Int>
        get() = params!!.titles

    companion object {
        const val COMPONENT_NAME = "articles"
    }
}
