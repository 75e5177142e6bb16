package se.synenia.media.reader.event

import se.synenia.media.reader.model.IssueProgressRecord
import se.synenia.prenly.domain.model.IssueIdentifier

/** How far an issue's download has come; a null record when the download ended. */
class IssueProgressUpdateEvent(@JvmField val mIssueIdentifier: IssueIdentifier, @JvmField val mProgressRecord: IssueProgressRecord?)
