package se.synenia.media.reader.event

import se.synenia.prenly.domain.model.IssueIdentifier

/** The issue can be read only with a subscription. */
class SubscriptionRequiredEvent(@JvmField val mIssueIdentifier: IssueIdentifier)
