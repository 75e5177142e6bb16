package se.synenia.media.reader.job

import se.synenia.media.reader.utils.RepositoryFactory
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier

/** Fetches an issue for reading, without downloading it for offline use, and hands it to the callback. */
class FetchIssueLazyJob(
    private val issueIdentifier: IssueIdentifier,
    private val callback: Callback,
) : Runnable {
    interface Callback {
        /** The issue could not be had (no access, no connection). */
        fun onFail()

        fun onIssueReady(issue: Issue)

        /** The fetch starts over. */
        fun restart()
    }

    /**
     * The request and either callback run on the thread that calls run.
     */
    override fun run() {
        val result = RepositoryFactory.obtainRepo().requestIssue(issueIdentifier, false)
        // Every failed result ends in onFail, whatever its cause. No retry happens here.
        if (result.indicatesSuccess()) callback.onIssueReady(result.data) else callback.onFail()
    }
}
