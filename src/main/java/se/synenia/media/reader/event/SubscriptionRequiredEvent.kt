package se.synenia.media.reader.event

import se.synenia.prenly.domain.model.IssueIdentifier

/** Reading the issue needs a subscription; the retry opens it again. */
class SubscriptionRequiredEvent(@JvmField val mIssueIdentifier: IssueIdentifier, @JvmField val mRetryCallback: Runnable)
