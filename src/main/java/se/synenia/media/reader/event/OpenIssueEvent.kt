package se.synenia.media.reader.event

import se.synenia.media.reader.replica.ReplicaSearchBoxes
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier

/**
 * An issue was fetched to be shown; the screen that shows issues opens it, at the part, article or
 * page given (-1 for none) and with the search hits to mark.
 */
class OpenIssueEvent @JvmOverloads constructor(
    @JvmField val mContextIssueIdentifier: IssueIdentifier,
    @JvmField val mIssue: Issue,
    @JvmField val partId: Int = -1,
    @JvmField val articleId: Int = -1,
    @JvmField val pageNr: Int = -1,
    @JvmField val searchBoxes: ReplicaSearchBoxes? = null,
)
