package se.synenia.media.reader.event.net

import se.synenia.prenly.domain.model.IssueIdentifier

/** A request to the server failed; identifier names the issue it was for, when it was for one. */
class RequestFailedEvent(@JvmField val identifier: IssueIdentifier? = null)
