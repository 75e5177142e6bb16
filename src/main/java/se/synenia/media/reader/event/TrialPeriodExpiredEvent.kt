package se.synenia.media.reader.event

import se.synenia.prenly.domain.model.IssueIdentifier

/** The trial that gave access to the issue has ended; the retry opens it again. */
class TrialPeriodExpiredEvent(@JvmField val mIssueIdentifier: IssueIdentifier, @JvmField val mRetryCallback: Runnable)
