/*
 * Wraps an Orbit container for the title picker screen in an Android ViewModel, starting in
 * Loading and running the processor's title observation as the container's create step. The UI
 * collects state and side effects from the ref-counted flows and passes each user action to
 * sendAction.
 */
package se.synenia.media.reader.screens.usertitlepicker

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import org.koin.android.annotation.KoinViewModel
import org.orbitmvi.orbit.Container
import org.orbitmvi.orbit.ContainerHost
import org.orbitmvi.orbit.viewmodel.container
import se.synenia.media.reader.screens.usertitlepicker.state.UserTitlePickerScreenAction
import se.synenia.media.reader.screens.usertitlepicker.state.UserTitlePickerScreenActionProcessor
import se.synenia.media.reader.screens.usertitlepicker.state.UserTitlePickerScreenSideEffect
import se.synenia.media.reader.screens.usertitlepicker.state.UserTitlePickerScreenState
import se.synenia.media.reader.screens.usertitlepicker.state.observeTitles

@KoinViewModel
internal class UserTitlePickerViewModel(
    private val processor: UserTitlePickerScreenActionProcessor
): ViewModel() {
    /**
     * The host stays private so Orbit's intent builder is reachable only through sendAction, not
     * from the UI.
     */
    private val containerHost = object : ContainerHost<UserTitlePickerScreenState, UserTitlePickerScreenSideEffect> {
        override val container: Container<UserTitlePickerScreenState, UserTitlePickerScreenSideEffect> =
            this@UserTitlePickerViewModel.container(
                initialState = UserTitlePickerScreenState.Loading,
                onCreate = { processor.observeTitles(this) }
            )
    }

    val sideEffects: Flow<UserTitlePickerScreenSideEffect>
        get() = containerHost.container.refCountSideEffectFlow

    val state: StateFlow<UserTitlePickerScreenState>
        get() = containerHost.container.refCountStateFlow

    fun sendAction(action: UserTitlePickerScreenAction) {
        // Each action runs as its own intent, with the processor invoked on the intent scope.
        containerHost.intent { processor(this, action) }
    }
}
