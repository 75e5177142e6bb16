package se.synenia.media.reader.screens.adapter.items

import org.joda.time.LocalDate
import se.synenia.media.reader.replica.ReplicaSearchBoxes
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Media

/** A search hit on a replica page, with the boxes to mark on it. */
data class SearchReplicaItem(
    val issueIdentifier: IssueIdentifier,
    val spreadId: Int,
    val pageNumber: Int,
    val titleName: String?,
    val issuePublicationDate: LocalDate?,
    val excerpt: String?,
    val media: Media?,
    val searchBoxes: ReplicaSearchBoxes,
    val isLoading: Boolean,
) : PublicationPreviewAdapterItem {
    /**
     * Keyed by page, not spread, so hits on the same page of one issue share an id. The "p" keeps
     * it apart from article hit ids.
     */
    override val id: Long get() = "$issueIdentifier/p$pageNumber".hashCode().toLong()
}
