package se.synenia.media.reader.event
// TEMP placeholder until issue 11 lands (never committed)
class StartPageAskRemoveIssueEvent(@JvmField val issueInfo: se.synenia.prenly.domain.model.IssueInfo)
