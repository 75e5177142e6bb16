/*
 * A start-page "carousel-large" part whose issue queries come from an optional IssueFilter. A null
 * filter gives an issue limit of 1, null issues and an empty title list.
 */
package se.synenia.prenly.domain.model.startpage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName(StartPagePartCarouselLarge.COMPONENT_NAME)
data class StartPagePartCarouselLarge(
    @SerialName("id")
    private val _id: Int? = 0,
    val params: IssueFilter? = null
) : StartPagePart {

    val id: Int
        get() = _id ?: 0

    /**
     * Builds the part with id -1 from a raw map, which IssueFilter.fromMap reads.
     */
    constructor(params: Map<String, Any?>?) : this(-1, IssueFilter.fromMap(params))

    override val issueLimit: Int
        get() = params?.limit ?: 1

    override val issues: List<String>?
        get() = params?.issues

    override val titleIds: List<Int>
        get() = params?.titles.orEmpty()

    companion object {
        const val COMPONENT_NAME = "carousel-large"
    }
}
