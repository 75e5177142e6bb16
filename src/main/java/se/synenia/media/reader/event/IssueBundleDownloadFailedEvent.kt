package se.synenia.media.reader.event

import se.synenia.prenly.domain.model.IssueIdentifier

/** The issue's content (its bundle) could not be downloaded. */
class IssueBundleDownloadFailedEvent(@JvmField val mIssueIdentifier: IssueIdentifier)
