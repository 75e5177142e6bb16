package se.synenia.media.reader.event

import se.synenia.prenly.domain.model.IssueIdentifier

/** The user lacks access to an issue (or to content in general when the identifier is null). */
class AccessDeniedEvent(
    @JvmField val mIssueIdentifier: IssueIdentifier?,
    @JvmField val mMessage: String?,
    @JvmField val mOnRetry: Runnable?
)
