package se.synenia.media.reader.event

import se.synenia.prenly.domain.model.IssueIdentifier

/** An issue to be opened could not be fetched. */
class IssueFetchFailedEvent(@JvmField val mIssueIdentifier: IssueIdentifier)
