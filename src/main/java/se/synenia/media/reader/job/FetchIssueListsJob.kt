package se.synenia.media.reader.job

import se.synenia.media.reader.database.IssueInfoCache
import se.synenia.media.reader.event.IssueListsUpdatedEvent
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.thread.EventBus

/**
 * Fetches the issue list of each title for a start-page component: the named issues, or else the
 * limit latest. With saveIssues the lists go into the issue cache; with postUpdate the component
 * lists hear of it (IssueListsUpdatedEvent). onDone gets the titles fetched by latest issues, the
 * titles fetched by named issues and the failures by title.
 */
open class FetchIssueListsJob(
    private val titleIds: List<Int>,
    private val limit: Int,
    private val issueIds: List<String>?,
    private val saveIssues: Boolean,
    private val postUpdate: Boolean,
) : Runnable {
    override fun run() {
        val done = mutableListOf<Int>()
        // Each failure is keyed by a one-title list, matching the Map<List<Int>, Throwable> that
        // onDone takes.
        val failed = mutableMapOf<List<Int>, Throwable>()
        // Titles are fetched one after another. One title's failure does not stop the rest.
        for (titleId in titleIds) {
            val result = PrenlyIssueManager.getInstance().requestLatestIssues(titleId, limit, issueIds)
            if (result.indicatesSuccess()) {
                if (saveIssues) IssueInfoCache.update(titleId, result.data)
                done += titleId
            } else {
                failed[listOf(titleId)] = result.error!!
            }
        }
        if (postUpdate && done.isNotEmpty()) {
            // Issues are read back from the cache. Without saveIssues, the event lists whatever
            // the cache already held.
            val issues = done.flatMap { IssueInfoCache.getIssueListCopy(it) }.map { it.identifier }
            EventBus.getDefault().post(IssueListsUpdatedEvent(done, issues))
        }
        // Only whether issue ids were given decides which onDone list gets the titles. The other
        // list is empty.
        if (issueIds.isNullOrEmpty()) onDone(done, emptyList(), failed) else onDone(emptyList(), done, failed)
    }

    open fun onDone(doneIssueListIds: List<Int>, doneIssueIds: List<Int>, failed: Map<List<Int>, @JvmSuppressWildcards Throwable>) {}
}
