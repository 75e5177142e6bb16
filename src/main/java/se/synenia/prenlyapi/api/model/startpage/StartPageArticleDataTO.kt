/*
 * Maps the start page's article list from JSON and converts each entry to the domain
 * StartPageArticle, with thumbnail and audio turned into their domain types.
 */
package se.synenia.prenlyapi.api.model.startpage

import com.fasterxml.jackson.annotation.JsonProperty
import se.synenia.prenly.domain.model.ArticleAudioInfo
import se.synenia.prenly.domain.model.startpage.StartPageArticle
import se.synenia.prenlyapi.api.model.MediaTO

/** The articles a start-page articles component lists; audioDuration is null for no audio. */
data class StartPageArticleDataTO(@JsonProperty("articles") val articles: List<ArticleTO> = emptyList()) {
    /**
     * Only pageNumber, sectionName, thumbnail and audioDuration may be null; missing ids read as 0
     * and missing text as empty strings.
     */
    data class ArticleTO(
        @JsonProperty("id") val id: Long = 0,
        @JsonProperty("title_id") val titleId: Int = 0,
        @JsonProperty("issue_id") val issueId: String = "",
        @JsonProperty("headline") val headline: String = "",
        @JsonProperty("excerpt") val excerpt: String = "",
        @JsonProperty("page_number") val pageNumber: Int? = null,
        @JsonProperty("section_name") val sectionName: String? = null,
        @JsonProperty("thumbnail") val thumbnail: MediaTO? = null,
        @JsonProperty("audio_duration") val audioDuration: Int? = null,
    ) {
        /**
         * thumbnail goes through MediaTO.toMedia. audioDuration is wrapped only when present: 95
         * gives ArticleAudioInfo(95), and null gives null. The arguments are positional and must
         * follow StartPageArticle's constructor.
         */
        fun toStartPageArticle(): StartPageArticle = StartPageArticle(
            id, titleId, issueId, headline, excerpt, pageNumber, sectionName, thumbnail?.toMedia(),
            audioDuration?.let { ArticleAudioInfo(it) }
        )
    }
}
