package se.synenia.media.reader.replica.screens.state

import arrow.core.Either
import arrow.core.raise.Raise
import arrow.core.raise.nullable
import kotlinx.coroutines.ensureActive
import org.koin.core.annotation.Factory
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import se.synenia.media.reader.replica.screens.ReplicaItem
import se.synenia.media.reader.replica.usecase.DownloadIssueUseCase
import se.synenia.media.reader.utils.IssueTitleFinder
import se.synenia.prenly.domain.model.IssueIdentifier
import unnamed.bi7
import kotlin.coroutines.coroutineContext

@Factory
class ReplicaScreenActionProcessorImpl(
    private val downloadIssue: DownloadIssueUseCase,
) : ReplicaScreenActionProcessor {

    // Points every mode at the last item of its list.
    private fun resetPositions(
        state: ReplicaScreenState.Loaded,
    ): ReplicaScreenState {
        bi7.a.b()
        val modeData = ReplicaScreenMode.entries.associateWith {
            ReplicaScreenPositionData(
                position = ReplicaScreenAdapterPos(state.data.items(it).indices.last)
            )
        }
        return state.copy(
            positions = modeData,
        )
    }

    private fun initState(
        action: ReplicaScreenAction.Init,
        raise: Raise<Any?>,
        data: ReplicaScreenData,
        positionData: Map<ReplicaScreenMode, ReplicaScreenPositionData>,
        initialPosition: Int?,
        singlePageMode: Boolean,
    ): ReplicaScreenState = raise.initLoadedState(
        data,
        positionData,
        initialPosition,
        action.searchBoxes,
        singlePageMode,
        action.initArticleId != null || action.initSpreadId != null || action.initPageNumber != null,
    )

    // Moves the current mode to the selected item and keeps the other modes in step with it.
    private fun selectPage(
        action: ReplicaScreenAction.OnPageSelected,
        initialPositionData: ReplicaScreenPositionData,
        initialReplicaItem: ReplicaItem,
        state: ReplicaScreenState.Loaded,
    ): ReplicaScreenState {
        val modeData = ReplicaScreenMode.entries.associateWith { mode ->
            if (mode == action.currentScreenMode) {
                // The previous position is only overwritten when the position really moves, so
                // re-selecting the same item keeps the older history.
                if (initialPositionData.position != ReplicaScreenAdapterPos(action.itemPosition)) {
                    initialPositionData.copy(
                        position = ReplicaScreenAdapterPos(action.itemPosition),
                        previousPosition = initialPositionData.position
                    )
                } else initialPositionData
            } else {
                // Other modes are mapped from the selected item into their own adapter positions,
                // because a mode's item list can differ in length.
                val position = getNewPosition(state, mode, initialReplicaItem, action)
                val currentData = state.adapterPositionData(mode)
                if (currentData.position != position) {
                    currentData.copy(
                        position = position,
                        previousPosition = state.adapterPositionData(
                            mode
                        ).position
                    )
                } else {
                    currentData
                }
            }
        }
        bi7.a.b()
        return state.copy(
            positions = modeData,
        )
    }

    private fun restorePositions(
        initialState: ReplicaScreenState.Loaded,
        state: ReplicaScreenState.Loaded,
    ): ReplicaScreenState {
        val modeData = ReplicaScreenMode.entries.associateWith { mode ->
            val initialData = initialState.adapterPositionData(mode)
            // Setting previous equal to current marks the restored position as having no pending
            // move.
            initialData.copy(previousPosition = initialData.position)
        }
        return state.copy(
            positions = modeData,
        )
    }

    // In continuous mode, downloads the issue picked by getIssueId and merges it into the loaded state.
    private suspend fun SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>.processFetchIssue(
        getIssueId: suspend (state: ReplicaScreenState.Loaded) -> IssueIdentifier?,
    ) {
        // Inside nullable, a bind on null ends the block without a result, so a missing loaded
        // state or issue id makes this a silent no-op.
        nullable {
            val loadedState = loadedValueOrNull.bind()
            if (!loadedState.continuousMode) {
                bi7.a.b()
                return
            }

            // The id is computed before anything is downloaded; a null id stops here without
            // touching the state.
            val issueId = getIssueId.invoke(loadedState).bind()
            // Stops before the download if the coroutine was cancelled while the id was being
            // looked up.
            coroutineContext.ensureActive()
            bi7.a.b()

            downloadIssue.invoke(
                issueId = issueId,
                contextIssueId = loadedState.data.contextIssueId,
            ).also { result ->
                when (result) {
                    is Either.Right -> {

                        val issue = result.value
                        bi7.a.b()
                        val pages = collectPages(issue.identifier, issue.replicaSpreads)
                        val spreads = collectSpreads(issue.identifier, issue.replicaSpreads)
                        val interstitialAd = interstitialAds(issue.titleId)
                        val title = IssueTitleFinder.getAndSaveTitleForIssue(issue)
                        // Checked again after the download and the page, spread, ad and title
                        // collection, so a cancelled job never reduces stale data into the state.
                        coroutineContext.ensureActive()

                        // The merge runs against the state current at reduce time, not
                        // loadedState, since the state may have changed during the download.
                        reduceLoadedState { loaded ->
                            loadedStateReducer(
                                issue,
                                pages = pages,
                                spreads = spreads,
                                interstitialAd = interstitialAd,
                                title = title,
                                loaded,
                            )
                        }
                    }

                    is Either.Left -> {
                        // A failed download is handed on together with the id that was requested.
                        process(result.value, issueId)
                    }
                }
            }
        }
    }
}
