package se.synenia.media.reader.event

import se.synenia.media.reader.thread.EventBus
import se.synenia.prenly.domain.model.IssueIdentifier

/** Issues a data source shows have changed; source is that data source. */
class IssuesUpdatedEvent(val source: Any, val issueIds: List<IssueIdentifier>) {
    companion object {
        @JvmStatic
        fun post(source: Any, issueIds: List<IssueIdentifier>) {
            // This posts on the default bus, the same one the Koin module provides.
            EventBus.getDefault().post(IssuesUpdatedEvent(source, issueIds))
        }
    }
}
