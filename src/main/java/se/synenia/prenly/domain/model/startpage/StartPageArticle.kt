/*
 * Holds one article shown on the start page, with optional page, section, thumbnail and audio
 * details.
 */
package se.synenia.prenly.domain.model.startpage

import se.synenia.prenly.domain.model.ArticleAudioInfo
import se.synenia.prenly.domain.model.Media

data class StartPageArticle(
    val id: Long,
    val titleId: Int,
    val issueId: String,
    val headline: String,
    val excerpt: String,
    val pageNumber: Int?,
    val sectionName: String?,
    val thumbnail: Media?,
    val audio: ArticleAudioInfo?
) {
    /**
     * Set once when the object is built, so it reflects the audio passed to the constructor.
     */
    val hasAudio: Boolean = audio != null
}
