package se.synenia.media.reader.event

import se.synenia.prenly.domain.model.IssueIdentifier

/** The user's trial period ended, so the issue cannot be read. */
class TrialPeriodExpiredEvent(@JvmField val mIssueIdentifier: IssueIdentifier)
