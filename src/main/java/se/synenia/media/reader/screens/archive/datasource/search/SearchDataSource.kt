/*
 * Feeds archive search hits to the paging base class. Each page request calls the network api with
 * the fixed query and the base page size, then reports either the hits and total or the thrown
 * error through the callback.
 */
package se.synenia.media.reader.screens.archive.datasource.search

import se.synenia.media.reader.issuemanager.query.SearchQuery
import se.synenia.media.reader.screens.archive.datasource.PagingDataSource
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem
import se.synenia.media.reader.screens.archive.datasource.search.api.SearchDataNetworkApi

/** Pages of archive search hits, 30 at a time; each instance is its own search (requestId). */
class SearchDataSource(
    private val api: SearchDataNetworkApi,
    private val query: SearchQuery,
) : PagingDataSource<SearchSourceItem>(PAGE_SIZE) {

    override fun loadPage(startIndex: Int, callback: LoadPageCallback<SearchSourceItem>) {
        try {
            val result = api.search(query, startIndex, pageSize)
            // A missing total is reported as 0. The cast only changes the list's type, because the
            // api fills it with SearchHit items.
            @Suppress("UNCHECKED_CAST")
            callback.onResult(result.total ?: 0, result.items as List<SearchSourceItem>)
        } catch (throwable: Throwable) {
            // Any Throwable, including a failed server result rethrown by the api, ends up in
            // onError instead of escaping.
            callback.onError(throwable)
        }
    }

    override fun requestId(): Long = hashCode().toLong()

    private companion object {
        const val PAGE_SIZE = 30
    }
}
