package se.synenia.media.reader.replica.screens.state

import kotlinx.coroutines.withContext
import org.koin.core.annotation.Factory
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import se.synenia.media.reader.replica.screens.ReplicaItem
import se.synenia.media.reader.replica.screens.ReplicaPageItem
import unnamed.ai7
import unnamed.co1

@Factory
class ReplicaScreenActionProcessorImpl : ReplicaScreenActionProcessor {

    private suspend fun SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>.process(
        action: ReplicaScreenAction.ShowInterstitialAd,
    ) {
        // Nothing happens if no loaded state is present yet, so an action that arrives before
        // loading finishes is dropped.
        val loadedValue = loadedValueOrNull ?: return

        // The page item is resolved on the co1.c context, and the state update below happens only
        // after it returns.
        val pageItem: ReplicaItem = withContext(co1.c) {
            loadedValue.navigatePageItem(action)
        }
        val positions = positionForPageItem(loadedValue, pageItem)

        // Moving to a new position also sets toggleAppBarVisibility to false, so this navigation
        // does not flip the app bar.
        reduceLoadedState { copy(positions = positions, toggleAppBarVisibility = false) }
    }

    private suspend fun SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>.process(action: ReplicaScreenAction.ShowReplicaIssue) {
        val loaded = loadedValueOrNull ?: return
        // Debug log of the requested action
        action.toString()
        ai7.b()
        // An issue id that the loaded state cannot resolve leaves the state unchanged.
        val issueData = loaded.getIssueData(action.issueId) ?: return
        reduceLoadedState { showIssue(issueData) }
    }

    private suspend fun SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>.process(
        action: ReplicaScreenAction.ShowReplicaSpread,
    ) {
        val loadedValue = loadedValueOrNull ?: return
        // Debug log of the requested spread
        action.spreadId
        action.toString()
        ai7.b()

        val pageItem: ReplicaPageItem =
            withContext(co1.c) { loadedValue.navigatePageItem(action) }
        val positions = positionForPageItem(loadedValue, pageItem)

        reduceLoadedState { copy(positions = positions, toggleAppBarVisibility = false) }
    }
}
