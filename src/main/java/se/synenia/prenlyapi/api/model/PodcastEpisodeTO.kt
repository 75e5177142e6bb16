/*
 * Jackson-mapped podcast episode that converts to the domain PodcastEpisode, with its duration
 * wrapped in an Audio value.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty
import org.joda.time.LocalDate
import se.synenia.prenly.domain.model.PodcastEpisode

/** One episode; publishDate is an ISO date, duration in seconds. */
data class PodcastEpisodeTO(
    @JsonProperty("slug") val slug: String = "",
    @JsonProperty("guid") val guid: String = "",
    @JsonProperty("title") val title: String = "",
    @JsonProperty("description") val description: String = "",
    @JsonProperty("publish_date") val publishDate: String = "",
    @JsonProperty("duration") val duration: Int = 0,
    @JsonProperty("audio_url") val audioUrl: String? = null,
    @JsonProperty("cover_image_url") val coverImageUrl: String? = null,
    @JsonProperty("show_premium_label") val showPremiumLabel: Boolean = false,
) {
    /**
     * publishDate defaults to "", which LocalDate.parse rejects, so an episode without
     * publish_date throws here. The arguments are positional and must follow PodcastEpisode's
     * constructor order.
     */
    fun toPodcastEpisode(): PodcastEpisode = PodcastEpisode(
        slug, guid, title, description, LocalDate.parse(publishDate), PodcastEpisode.Audio(duration),
        audioUrl, coverImageUrl, showPremiumLabel
    )
}
