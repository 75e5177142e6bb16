package se.synenia.media.reader.replica.usecase

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import kotlinx.coroutines.rx3.awaitFirstOrNull
import se.synenia.media.reader.issuemanager.IssueManager
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService
import se.synenia.prenly.domain.model.HttpError
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier

/**
 * Loads the issue (the stored one when downloaded, else the server's) and starts downloading its
 * replica pages in the background.
 */
class DownloadIssueUseCaseImpl(private val issueManager: IssueManager) : DownloadIssueUseCase {
    override suspend fun invoke(issueId: IssueIdentifier, contextIssueId: IssueIdentifier?): Either<DownloadIssueUseCase.Error, Issue> {
        val result = issueManager.loadIssue(issueId).awaitFirstOrNull()
        val issue = result?.data ?: return when (result?.error) {
            is HttpError.ServerUnreachableError -> DownloadIssueUseCase.Error.NoNetworkConnection
            else -> DownloadIssueUseCase.Error.Fail
        }.left()
        IssueDownloadService.downloadReplicaMedia(issue)
        return issue.right()
    }
}
