/*
 * Wraps the callback-based issue manager in one suspending call. An issue not yet on disk is first
 * downloaded through a callback bridged into a coroutine, and a failure there is mapped to one of
 * the use case's two errors. The stored issue is then loaded from the manager's Rx stream, and its
 * replica media download is started before the issue is returned.
 */
package se.synenia.media.reader.replica.usecase

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import kotlin.coroutines.resume
import kotlinx.coroutines.rx3.awaitFirstOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import se.synenia.media.reader.issuemanager.IssueManager
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService
import se.synenia.media.reader.utils.StorageUtils
import se.synenia.prenly.domain.model.HttpError
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier

/**
 * Downloads the issue to the device unless it is there already, loads it, and starts downloading
 * its replica pages in the background.
 */
class DownloadIssueUseCaseImpl(private val issueManager: IssueManager) : DownloadIssueUseCase {
    override suspend fun invoke(issueId: IssueIdentifier, contextIssueId: IssueIdentifier?): Either<DownloadIssueUseCase.Error, Issue> {
        // Only an issue missing from disk is downloaded; one already stored goes straight to
        // loading.
        if (StorageUtils.loadIssueFromDisk(issueId) == null) {
            // A non-null result is a failure: an unreachable server becomes NoNetworkConnection,
            // and anything else becomes Fail.
            download(issueId)?.let { error ->
                return (if (error is HttpError.ServerUnreachableError) DownloadIssueUseCase.Error.NoNetworkConnection else DownloadIssueUseCase.Error.Fail).left()
            }
        }
        // An empty stream and an issue without data both end as Fail.
        val issue = issueManager.loadIssue(issueId).awaitFirstOrNull()?.data ?: return DownloadIssueUseCase.Error.Fail.left()
        // Started without waiting, so the issue is returned while its pages are still downloading.
        IssueDownloadService.downloadReplicaMedia(issue)
        return issue.right()
    }

    // The download's failure; null once the issue is stored.
    private suspend fun download(issueId: IssueIdentifier): Throwable? = suspendCancellableCoroutine { continuation ->
        issueManager.downloadIssue(issueId, object : IssueManager.DownloadIssueCallback {
            override fun onAccessDenied() = continuation.resume(HttpError.AccessDeniedError())

            // Progress and start events leave the coroutine suspended; only access denied,
            // downloaded or failed resume it.
            override fun onDownloadProgress(percent: Int) = Unit

            override fun onDownloadStarted() = Unit

            override fun onDownloaded(issueIds: Array<IssueIdentifier>) = continuation.resume(null)

            override fun onFail(throwable: Throwable) = continuation.resume(throwable)
        })
    }
}
