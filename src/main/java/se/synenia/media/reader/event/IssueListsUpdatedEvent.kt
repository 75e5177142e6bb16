package se.synenia.media.reader.event

import se.synenia.prenly.domain.model.IssueIdentifier

/** The stored issue lists of these titles changed. */
class IssueListsUpdatedEvent(val titleIds: List<Int>, val issueIds: List<IssueIdentifier>)
