package se.synenia.media.reader.event

import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier

/** An issue was fetched to be shown; the screen that shows issues opens it (at the article, when not -1). */
class OpenIssueEvent(
    @JvmField val mContextIssueIdentifier: IssueIdentifier,
    @JvmField val mIssue: Issue,
    @JvmField val articleId: Int = -1,
)
