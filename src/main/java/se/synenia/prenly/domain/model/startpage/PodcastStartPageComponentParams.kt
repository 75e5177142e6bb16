package se.synenia.prenly.domain.model.startpage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Texts, order and colours of a start-page podcast component; colours are colour strings, null
 * for the app default.
 */
@Serializable
data class PodcastStartPageComponentParams(
    val header: String? = null,
    @SerialName("podcasts_link_text") val podcastsLinkText: String? = null,
    @SerialName("sort_order") val sortOrderType: SortOrderType = SortOrderType.PUBLISH_DATE_DESC,
    @SerialName("background_color") val backgroundColor: String? = null,
    @SerialName("header_text_color") val headerTextColor: String? = null,
    @SerialName("podcasts_link_text_color") val podcastsLinkTextColor: String? = null,
    @SerialName("podcast_episode_background_color") val podcastEpisodeBackgroundColor: String? = null,
    @SerialName("podcast_image_background_color") val podcastImageBackgroundColor: String? = null,
    @SerialName("text_label_color") val textLabelColor: String? = null,
    @SerialName("description_text_color") val descriptionTextColor: String? = null,
    @SerialName("play_icon_color") val playIconColor: String? = null,
    @SerialName("queue_icon_color") val queueIconColor: String? = null
)
