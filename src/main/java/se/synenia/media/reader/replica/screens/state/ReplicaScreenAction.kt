/*
 * Init is the only action ReplicaViewModel sends itself, at construction; the screen sends the
 * others through sendAction. Actions carry pager positions, screen modes, issue ids and page
 * numbers. The two fetch objects carry nothing.
 */
package se.synenia.media.reader.replica.screens.state

import se.synenia.media.reader.replica.ReplicaSearchBoxes
import se.synenia.prenly.domain.model.IssueIdentifier

/** What the replica screen asks of its processor. */
sealed interface ReplicaScreenAction {
    /**
     * The init fields are null when the screen was opened without them. firstTime is false when
     * the view model was restored.
     */
    data class Init(
        val contextIssueIdentifier: IssueIdentifier,
        val issueIdentifier: IssueIdentifier,
        val initSpreadId: Int?,
        val initArticleId: Int?,
        val initPageNumber: Int?,
        val searchBoxes: ReplicaSearchBoxes?,
        val initDestination: ReplicaSubDestination?,
        val firstTime: Boolean,
    ) : ReplicaScreenAction

    /**
     * The screen mode travels with the position, because page mode and spread mode give different
     * item lists.
     */
    data class OnPageSelected(val itemPosition: Int, val currentScreenMode: ReplicaScreenMode) : ReplicaScreenAction

    data class OnPageStateIdle(val currentScreenMode: ReplicaScreenMode) : ReplicaScreenAction

    data class UpdateArticleId(val articleId: Int, val screenMode: ReplicaScreenMode) : ReplicaScreenAction

    data class ShowInterstitialAd(val issueIdentifier: IssueIdentifier, val adId: String, val pageNumber: Int) : ReplicaScreenAction

    data class ShowReplicaIssue(val issueIdentifier: IssueIdentifier) : ReplicaScreenAction

    data class ShowReplicaSpread(val issueIdentifier: IssueIdentifier, val spreadId: Int, val pageNumber: Int) : ReplicaScreenAction

    /** Continuous mode: load the issue after the last one shown. */
    data object FetchNext : ReplicaScreenAction

    /** Continuous mode: load the issue before the first one shown. */
    data object FetchPrevious : ReplicaScreenAction
}
