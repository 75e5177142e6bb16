/*
 * Jackson-mapped podcast that converts one to one into the domain Podcast.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty
import se.synenia.prenly.domain.model.Podcast

/**
 * Only coverImageUrl may be null; missing strings read as empty.
 */
data class PodcastTO(
    @JsonProperty("slug") val slug: String = "",
    @JsonProperty("title") val title: String = "",
    @JsonProperty("description") val description: String = "",
    @JsonProperty("author") val author: String = "",
    @JsonProperty("cover_image_url") val coverImageUrl: String? = null,
    @JsonProperty("show_premium_label") val showPremiumLabel: Boolean = false,
) {
    /**
     * The arguments are positional, so keep this order in step with Podcast's constructor.
     */
    fun toPodcast(): Podcast = Podcast(slug, title, description, author, coverImageUrl, showPremiumLabel)
}
