package se.synenia.media.reader.event

import se.synenia.prenly.domain.model.IssueIdentifier

/** An issue's stored information changed, or a newer version of it exists. */
class IssueUpdatedEvent(
    @JvmField val mIssueIdentifier: IssueIdentifier,
    @JvmField val mAction: Action,
    @JvmField val mIssueChanged: Boolean
) {
    enum class Action { UPDATED, NEW_VERSION_EXISTS }
}
