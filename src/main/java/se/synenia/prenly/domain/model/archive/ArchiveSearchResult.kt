package se.synenia.prenly.domain.model.archive

import org.joda.time.LocalDate
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Media

/**
 * One page of archive search hits; totalCount counts all hits. An entry's type tells whether it
 * hit an issue, an article (articleId) or a replica page (spreadId, pageNumber, hitBoxes).
 */
data class ArchiveSearchResult(val totalCount: Int, val entries: List<Entry>) {
    /**
     * Fields not tied to the entry's type are null, and hitBoxes may be empty; issueIdentifier is
     * always set.
     */
    data class Entry(
        val type: String?,
        val headline: String?,
        val excerpt: String?,
        val description: String?,
        val issueIdentifier: IssueIdentifier,
        val publicationDate: LocalDate?,
        val titleName: String?,
        val sectionName: String?,
        val articleId: Int?,
        val spreadId: Int?,
        val pageNumber: Int?,
        val media: Media?,
        val hitBoxes: List<ReplicaPageBox>
    )
}
