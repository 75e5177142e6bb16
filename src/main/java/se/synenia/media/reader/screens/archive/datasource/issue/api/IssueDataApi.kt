package se.synenia.media.reader.screens.archive.datasource.issue.api

import se.synenia.media.reader.issuemanager.query.IssueQuery
import unnamed.LoadResult

/** Loads one page of the issues that match a query. */
interface IssueDataApi {
    /**
     * startIndex is the offset of the first item. pageSize is the most items to return.
     */
    fun loadResults(query: IssueQuery, startIndex: Int, pageSize: Int): LoadResult
}
