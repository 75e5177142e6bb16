package se.synenia.prenly.domain.model

/**
 * One page of an issue collection; totalCount counts all matches, not only issues.
 */
data class IssueCollectionResult(val totalCount: Int, val issues: List<IssueInfo>)
