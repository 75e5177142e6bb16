package se.synenia.prenly.domain.model.startpage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unlike the issue parts, params is non-null: missing params decode to all-default texts, order
 * and colours.
 */
@Serializable
@SerialName(StartPagePartPodcast.COMPONENT_NAME)
data class StartPagePartPodcast(
    @SerialName("id")
    private val _id: Int? = 0,
    val params: PodcastStartPageComponentParams = PodcastStartPageComponentParams()
) : StartPagePart {

    /** A null serialized id reads as 0; the podcast component loads its episodes by this id. */
    val id: Int
        get() = _id ?: 0

    companion object {
        const val COMPONENT_NAME = "podcasts"
    }
}
