/*
 * Jackson model of the titles response, with each entry converted to a domain Title through
 * toTitle. Every key missing from the JSON takes its default, so an absent list reads as empty,
 * absent flags as false and absent texts as null. The thumbnail is converted with MediaTO.toMedia
 * while the other fields pass through unchanged.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty
import se.synenia.prenly.domain.model.Title

/** The titles the app offers; the user's preferred title, when given, comes first. */
data class AvailableTitlesListResponseTO(@JsonProperty("titles") val titles: List<TitleTO> = emptyList()) {
    data class TitleTO(
        @JsonProperty("id") val id: Int = 0,
        @JsonProperty("name") val name: String? = null,
        @JsonProperty("slug") val slug: String? = null,
        @JsonProperty("description") val description: String? = null,
        @JsonProperty("relative_path") val relativePath: String? = null,
        @JsonProperty("thumbnail") val thumbnail: MediaTO? = null,
        @JsonProperty("language") val language: String? = null,
        @JsonProperty("visible_in") val visibleIn: List<String> = emptyList(),
        @JsonProperty("user_searchable") val userSearchable: Boolean = false,
        @JsonProperty("article_sharing_allowed") val articleSharingAllowed: Boolean = false,
        @JsonProperty("preselected_in_automatic_downloads") val preselectedInAutomaticDownloads: Boolean = false,
    ) {
        /**
         * Arguments go by position, so they must stay in Title's constructor order; a null
         * thumbnail stays null.
         */
        fun toTitle(): Title = Title(
            id, name, slug, description, relativePath, thumbnail?.toMedia(), language, visibleIn,
            userSearchable, articleSharingAllowed, preselectedInAutomaticDownloads
        )
    }
}
