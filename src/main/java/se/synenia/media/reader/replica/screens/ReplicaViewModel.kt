/*
 * Holds the replica screen's state and side effects in an Orbit container that starts as Loading,
 * and exposes them as flows. The constructor turns its Params into an Init action and sends it at
 * once. From then on, every action, from the screen or from Init, goes to the processor. A flag in
 * SavedStateHandle separates a fresh start from a restored one.
 */
package se.synenia.media.reader.replica.screens

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import org.orbitmvi.orbit.ContainerHost
import org.orbitmvi.orbit.viewmodel.container
import se.synenia.media.reader.replica.ReplicaSearchBoxes
import se.synenia.media.reader.replica.screens.state.ReplicaScreenAction
import se.synenia.media.reader.replica.screens.state.ReplicaScreenActionProcessor
import se.synenia.media.reader.replica.screens.state.ReplicaScreenSideEffect
import se.synenia.media.reader.replica.screens.state.ReplicaScreenState
import se.synenia.media.reader.replica.screens.state.ReplicaSubDestination
import se.synenia.prenly.domain.model.IssueIdentifier

/**
 * The replica screen's state holder: loads the issue given by its params at once and hands every
 * action to the processor that Koin makes for it. The sub destination is opened only the first
 * time, not when the screen is restored.
 */
class ReplicaViewModel(
    savedStateHandle: SavedStateHandle,
    params: Params,
) : ViewModel(), ContainerHost<ReplicaScreenState, ReplicaScreenSideEffect>, KoinComponent {
    /**
     * destination also supplies the initial article id when it is an Article destination.
     */
    data class Params(
        val contextIssueIdentifier: IssueIdentifier,
        val issueIdentifier: IssueIdentifier,
        val searchBoxes: ReplicaSearchBoxes?,
        val spreadId: Int?,
        val pageNumber: Int?,
        val destination: ReplicaSubDestination?,
    )

    override val container = container<ReplicaScreenState, ReplicaScreenSideEffect>(ReplicaScreenState.Loading)

    /**
     * This is declared above init, and Kotlin runs property initializers and init blocks in order,
     * so the processor exists when Init is sent. Moving it below init would leave it unset at that
     * call.
     */
    private val processor: ReplicaScreenActionProcessor = get { parametersOf(this) }

    val state: StateFlow<ReplicaScreenState> get() = container.stateFlow

    val sideEffect: Flow<ReplicaScreenSideEffect> get() = container.sideEffectFlow

    init {
        // A new handle has no flag, so firstTime is true. A handle restored after the process was
        // recreated still holds true, so firstTime is false.
        val firstTime = savedStateHandle.get<Boolean>(KEY_STARTED) == null
        savedStateHandle[KEY_STARTED] = true
        sendAction(
            ReplicaScreenAction.Init(
                contextIssueIdentifier = params.contextIssueIdentifier,
                issueIdentifier = params.issueIdentifier,
                initSpreadId = params.spreadId,
                initArticleId = (params.destination as? ReplicaSubDestination.Article)?.articleId,
                initPageNumber = params.pageNumber,
                searchBoxes = params.searchBoxes,
                initDestination = params.destination,
                firstTime = firstTime,
            )
        )
    }

    fun sendAction(action: ReplicaScreenAction) {
        // Hands the action straight to the processor on the caller's thread.
        processor(action)
    }

    private companion object {
        const val KEY_STARTED = "started"
    }
}
