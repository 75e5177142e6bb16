package se.synenia.media.reader.replica.screens.state

import arrow.core.raise.nullable
import java.util.Objects
import org.koin.core.annotation.Factory
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.reduce
import se.synenia.media.reader.reporting.Analytics
import se.synenia.media.reader.utils.convertToReplicaPageBox
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.ReplicaPage
import se.synenia.prenly.domain.model.archive.ReplicaPageBoxType
import unnamed.Logger

@Factory
class ReplicaScreenActionProcessorImpl : ReplicaScreenActionProcessor {

    private suspend fun SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>.processFetchNextIssue() {
        // Inside nullable, ensureNotNull ends the block early when the state is not Loaded, so
        // nothing is logged or fetched.
        nullable {
            val loaded = loadedValueOrNull
            ensureNotNull(loaded)
            // A fetch already in flight for the next issue makes this call a no-op, so repeated
            // triggers never start a second fetch.
            if (loaded.nextIssueLoading) return
            Logger.log()
            reduceLoadedState { state -> state.copy(nextIssueLoading = true) }
            try {
                processFetchIssue { it.nextIssueIdentifier }
            } finally {
                // The loading flag is cleared whether or not the fetch succeeded.
                reduceLoadedState { state -> state.copy(nextIssueLoading = false) }
            }
        }
    }

    private suspend fun SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>.processFetchPreviousIssue() {
        nullable {
            val loaded = loadedValueOrNull
            ensureNotNull(loaded)
            // Same guard as for the next issue; the two flags are independent, so a previous and a
            // next fetch may run at once.
            if (loaded.prevIssueLoading) return
            Logger.log()
            reduceLoadedState { state -> state.copy(prevIssueLoading = true) }
            try {
                processFetchIssue { it.prevIssueIdentifier }
            } finally {
                // The loading flag is cleared whether or not the fetch succeeded.
                reduceLoadedState { state -> state.copy(prevIssueLoading = false) }
            }
        }
    }

    // Applies reduceLoaded only when the current state is Loaded; any other state is kept as is.
    private suspend fun SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>.reduceLoadedState(
        reduceLoaded: (ReplicaScreenState.Loaded.() -> ReplicaScreenState.Loaded)
    ) {
        // The cast is checked against the state at reduce time, not the earlier snapshot, since
        // the state may have changed during the fetch.
        reduce {
            (state as? ReplicaScreenState.Loaded)?.let { reduceLoaded(it) } ?: state
        }
    }

    private fun sendReplicaBoxViewEvents(issue: Issue, currentPage: ReplicaPage?, adjacentPage: ReplicaPage?) {
        // With both pages null there are no boxes, so no events would be sent anyway; this only
        // returns early.
        if (currentPage == null && adjacentPage == null) return

        val replicaBoxesForViewEvent = { page: ReplicaPage? ->
            page?.boxes?.asSequence()?.map { box ->
                page.pageNumber to box.convertToReplicaPageBox().type
            } ?: emptySequence()
        }

        val currentReplicaBoxViewEvents = replicaBoxesForViewEvent(currentPage)
        val adjacentReplicaBoxViewEvents = replicaBoxesForViewEvent(adjacentPage)

        // Current-page boxes come first, then adjacent-page boxes; each pair keeps the number of
        // the page it came from.
        val replicaBoxViewEvents =
            currentReplicaBoxViewEvents + adjacentReplicaBoxViewEvents

        // Only Url boxes produce a link view event; every other box type is dropped.
        replicaBoxViewEvents
            .filter { (_, type) -> type is ReplicaPageBoxType.Url }
            .map { (pageNumber, type) -> pageNumber to type as ReplicaPageBoxType.Url }
            .forEach { (pageNumber, box) ->
                val identifier = issue.identifier
                Objects.toString(box)
                Objects.toString(identifier)
                Logger.log()
                Analytics.sendReplicaBoxLinkView(issue, pageNumber, box.url, box.id)
            }
    }
}
