package se.synenia.media.reader.event

import se.synenia.prenly.domain.model.IssueIdentifier

/** A downloaded issue was deleted from the device. */
class IssueManagerDeletedEvent(val issueIdentifier: IssueIdentifier)
