/*
 * Carries one article search hit for the preview list, with a row id derived from the issue and
 * the article so that the same hit keeps the same id when the list reloads.
 */
package se.synenia.media.reader.screens.adapter.items

import org.joda.time.LocalDate
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Media

/** An article search hit; footer names the section. */
data class SearchArticleItem(
    val issueIdentifier: IssueIdentifier,
    val articleId: Int,
    val titleName: String?,
    val issuePublicationDate: LocalDate?,
    val headline: String?,
    val excerpt: String?,
    val footer: String?,
    val media: Media?,
    val isLoading: Boolean,
) : PublicationPreviewAdapterItem {
    /**
     * The id hashes a string such as "<issue>/a12" and widens the Int hash to Long. The "a" keeps
     * article ids apart from the "p" page ids of replica hits in the same issue.
     */
    override val id: Long get() = "$issueIdentifier/a$articleId".hashCode().toLong()

    fun hasMedia() = media != null
}
