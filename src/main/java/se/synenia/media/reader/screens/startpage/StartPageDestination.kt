package se.synenia.media.reader.screens.startpage

import android.net.Uri
import se.synenia.media.reader.replica.ReplicaSearchBoxes
import se.synenia.media.reader.replica.screens.state.ReplicaSubDestination
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.ScreenDestination

/** Where an intent sends the start page: a tab (by its position), a screen, or an issue to open. */
sealed interface StartPageDestination {
    /**
     * index is the tab's position in the pager, not its id.
     */
    data class Tab(val index: Int) : StartPageDestination

    /** A web tab, with the page to load in it (null: the tab's own page). */
    data class CustomTab(val index: Int, val link: Uri?) : StartPageDestination

    data class Screen(val destination: ScreenDestination) : StartPageDestination

    data class Replica(
        val contextIssueIdentifier: IssueIdentifier,
        val issue: Issue,
        val partId: Int,
        val articleId: Int,
        val pageNr: Int,
        val searchBoxes: ReplicaSearchBoxes?,
        val replicaDestination: ReplicaSubDestination?,
    ) : StartPageDestination
}
