package se.synenia.media.reader.event

import se.synenia.prenly.domain.model.IssueInfo

/** A start-page tile asks to delete a downloaded issue; the start page confirms with the user first. */
class StartPageAskRemoveIssueEvent(@JvmField val issueInfo: IssueInfo)
