/*
 * Turns an issue-manager collection request into one page of archive issues. Each issue is wrapped
 * as an IssueItem, and the server's total count is passed along with them.
 */
package se.synenia.media.reader.screens.archive.datasource.issue.api

import se.synenia.media.reader.issuemanager.IssueManager
import se.synenia.media.reader.issuemanager.query.IssueQuery
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem
import unnamed.LoadResult

/** The issue collection of the query's titles and dates, from the server; throws on failure. */
class IssueDataApiImpl(private val issueManager: IssueManager) : IssueDataApi {
    override fun loadResults(query: IssueQuery, startIndex: Int, pageSize: Int): LoadResult {
        // The manager takes its arguments in this order: titles, page size, start index, then the
        // from and to dates.
        val result = issueManager.requestIssueCollection(query.titleIds, pageSize, startIndex, query.from, query.to)
        // A failed result throws its error, so the caller must catch it.
        if (!result.indicatesSuccess()) throw result.error!!
        return LoadResult(result.data.issues.map { SearchSourceItem.IssueItem(it) }, result.data.totalCount)
    }
}
