package se.synenia.media.reader.screens.archive.datasource.items

import se.synenia.prenly.domain.model.IssueInfo
import se.synenia.prenly.domain.model.archive.ArchiveSearchResult

/** One item a pager loads: an issue of the archive listing, or a search hit. */
sealed class SearchSourceItem {
    /**
     * Wraps one issue of the issue collection.
     */
    data class IssueItem(val issueInfo: IssueInfo) : SearchSourceItem()

    /**
     * Wraps one archive search entry.
     */
    data class SearchHit(val entry: ArchiveSearchResult.Entry) : SearchSourceItem()
}
