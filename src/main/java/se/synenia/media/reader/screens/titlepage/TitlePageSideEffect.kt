/*
 * One-off events the title page's view model sends to its screen. They cover opening an issue at a
 * given part, article and page, closing the page, asking for a login, showing the subscription or
 * purchase dialog, and opening the user's own content.
 */
package se.synenia.media.reader.screens.titlepage

import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Media

sealed class TitlePageSideEffect {
    data class OpenIssueEffect(
        val contextIssueIdentifier: IssueIdentifier,
        val issue: Issue,
        val partId: Int,
        val articleId: Int,
        val pageNr: Int,
    ) : TitlePageSideEffect()

    data object ClosePageEffect : TitlePageSideEffect()

    /** Log in, then run retryCallback. */
    data class Login(val retryCallback: Runnable) : TitlePageSideEffect()

    data object DisplaySubscriptionDialog : TitlePageSideEffect()

    /**
     * Every field but the callback may be null. retryCallback is carried to the dialog along with
     * the issue's identifier, thumbnail and name.
     */
    data class DisplayPurchaseDialog(
        val issueIdentifier: IssueIdentifier?,
        val thumbnail: Media?,
        val name: String?,
        val retryCallback: () -> Unit,
    ) : TitlePageSideEffect()

    data object OpenMyContentPageEffect : TitlePageSideEffect()
}
