package se.synenia.media.reader.replica.usecase

import arrow.core.Either
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier

/** Gets an issue for the replica screen: from the device when downloaded, else from the server. */
interface DownloadIssueUseCase {
    /**
     * The failures invoke reports. Only an unreachable server is told apart from the rest.
     */
    sealed interface Error {
        /** The server could not be reached. */
        data object NoNetworkConnection : Error

        /** Any other failure, such as no access or no such issue. */
        data object Fail : Error
    }

    /** contextIssueId is the issue the user opened, when issueId is one inserted into it. */
    suspend operator fun invoke(issueId: IssueIdentifier, contextIssueId: IssueIdentifier? = null): Either<Error, Issue>
}
