/*
 * Each case is an instruction the activity carries out once: open an article or the page overview,
 * react to an updated article, show a message, show or hide the progress bar, or close the screen.
 */
package se.synenia.media.reader.replica.screens.state

import se.synenia.prenly.domain.model.IssueIdentifier

/** One-off events from the replica screen's processor to its activity. */
sealed interface ReplicaScreenSideEffect {
    /**
     * contextIssueIdentifier is the issue the user opened; issueIdentifier may differ when it is
     * one inserted into it.
     */
    data class OpenArticle(val contextIssueIdentifier: IssueIdentifier, val issueIdentifier: IssueIdentifier, val articleId: Int) : ReplicaScreenSideEffect

    data class OpenOverview(val contextIssueIdentifier: IssueIdentifier, val issueIdentifier: IssueIdentifier) : ReplicaScreenSideEffect

    data object OnArticleUpdated : ReplicaScreenSideEffect

    data class ShowMessage(val msg: String) : ReplicaScreenSideEffect

    data object CloseScreen : ReplicaScreenSideEffect

    data class SetProgressBarVisibility(val visible: Boolean) : ReplicaScreenSideEffect
}
