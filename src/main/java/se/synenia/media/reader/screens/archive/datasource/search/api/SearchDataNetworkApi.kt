/*
 * Runs one archive search page through the issue manager. It wraps each entry as a SearchHit and
 * passes the reported total count along.
 */
package se.synenia.media.reader.screens.archive.datasource.search.api

import se.synenia.media.reader.issuemanager.IssueManager
import se.synenia.media.reader.issuemanager.query.SearchQuery
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem
import unnamed.LoadResult

/** One page of archive search hits from the server; throws on failure. */
class SearchDataNetworkApi(private val issueManager: IssueManager) {
    fun search(query: SearchQuery, startIndex: Int, pageSize: Int): LoadResult {
        val result = issueManager.searchArchiveItems(query, pageSize, startIndex)
        // A failed result throws its error, so callers must catch it; SearchDataSource does so and
        // passes it to onError.
        if (!result.indicatesSuccess()) throw result.error!!
        return LoadResult(result.data.entries.map { SearchSourceItem.SearchHit(it) }, result.data.totalCount)
    }
}
