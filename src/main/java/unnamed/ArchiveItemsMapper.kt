/*
 * Maps an archive search response to an ArchiveSearchResult: the total count plus one entry per
 * hit. Each entry carries its issue, title, section, article, replica page and media, and each hit
 * box becomes a search-hit ReplicaPageBox.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import org.joda.time.LocalDate
import se.synenia.prenlyapi.api.model.ArchiveSearchResultTO
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.archive.ArchiveSearchResult
import se.synenia.prenly.domain.model.archive.ReplicaPageBox
import se.synenia.prenly.domain.model.archive.ReplicaPageBoxType

/** The hits of an archive search. */
class ArchiveItemsMapper : Function<ArchiveSearchResultTO, ArchiveSearchResult> {
    /**
     * The title id comes from the issue, else from the hit's title, else 0. The publication date
     * is parsed as a Joda LocalDate only when present.
     */
    override fun apply(response: ArchiveSearchResultTO): ArchiveSearchResult = ArchiveSearchResult(response.totalCount, response.searchResults.map { entry ->
        ArchiveSearchResult.Entry(
            entry.type, entry.headline, entry.excerpt, entry.description,
            IssueIdentifier(entry.issue?.titleId ?: entry.title?.id ?: 0, entry.issue?.id),
            entry.issue?.publicationDate?.let { LocalDate.parse(it) }, entry.title?.name, entry.section?.name,
            entry.article?.id, entry.replica?.spreadId, entry.replica?.pageNumber, entry.media?.toMedia(),
            entry.hitBoxes.map { ReplicaPageBox(ReplicaPageBoxType.SearchHit(it.word), it.left, it.top, it.width, it.height) }
        )
    })

    /**
     * One shared mapper instance, since the class holds no state.
     */
    companion object {
        @JvmField
        val INSTANCE = ArchiveItemsMapper()
    }
}
