/*
 * Carries out the title picker's two actions inside Orbit's syntax. For ObserveTitles, a combined
 * Rx stream is collected as a flow, which suspends for as long as the intent runs and rebuilds the
 * Loaded state on each emission. For SelectTitle, the choice is checked, the selectInProgress flag
 * is set around the save, and the result is reported as a side effect.
 */
package se.synenia.media.reader.screens.usertitlepicker.state

import android.content.Context
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.rx3.asFlow
import kotlinx.coroutines.rx3.await
import org.orbitmvi.orbit.syntax.Syntax
import se.synenia.media.reader.base.R
import se.synenia.media.reader.screens.usertitlepicker.state.entity.DisplayTitle
import se.synenia.media.reader.titlemanager.TitleManager
import se.synenia.media.reader.titlemanager.model.UserTitleSelection
import se.synenia.prenly.domain.model.UserPreferredTitle

/**
 * Lists the titles the user may prefer, in the given layout, with the current choice checked;
 * selecting one stores it and reports it.
 */
internal class DefaultUserTitlePickerScreenActionProcessor(
    private val titleManager: TitleManager,
    private val mode: UserPreferredTitle,
    private val context: Context,
) : UserTitlePickerScreenActionProcessor {

    override suspend fun invoke(
        orbitSyntax: Syntax<UserTitlePickerScreenState, UserTitlePickerScreenSideEffect>,
        action: UserTitlePickerScreenAction,
    ) = when (action) {
        ObserveTitles -> observe(orbitSyntax)
        is UserTitlePickerScreenAction.SelectTitle -> select(orbitSyntax, action.position)
    }

    private suspend fun observe(syntax: Syntax<UserTitlePickerScreenState, UserTitlePickerScreenSideEffect>) {
        // A title is checked only when the selection is a SelectedTitle whose titleId equals its
        // id; any other selection leaves every title unchecked.
        Observable.combineLatest(titleManager.observeUserPreferredTitleOptions(), titleManager.observeUserTitle()) { titles, selection ->
            titles.map { DisplayTitle(it.id, it.name, it.thumbnail, (selection as? UserTitleSelection.SelectedTitle)?.titleId == it.id) }
        }.asFlow().collect { titles ->
            syntax.reduce {
                val loaded = state as? UserTitlePickerScreenState.Loaded
                // selectInProgress is carried over, so new options arriving during a save keep
                // selection blocked. Before the first Loaded state it is false.
                UserTitlePickerScreenState.Loaded(mode, titles, loaded?.selectInProgress ?: false)
            }
        }
    }

    private suspend fun select(syntax: Syntax<UserTitlePickerScreenState, UserTitlePickerScreenSideEffect>, position: Int) {
        // Selection is ignored until the list has loaded. A position outside the list is also
        // ignored, since getOrNull gives null, for example for position 5 in three titles. It is
        // ignored as well while another save runs.
        val state = syntax.state as? UserTitlePickerScreenState.Loaded ?: return
        val title = state.titles.getOrNull(position) ?: return
        if (state.selectInProgress) return
        // The reduce reads the state again rather than reusing the snapshot above, since the
        // stream may have replaced it in between.
        syntax.reduce { (this.state as? UserTitlePickerScreenState.Loaded)?.copy(selectInProgress = true) ?: this.state }
        try {
            // await suspends until the Rx source finishes and throws its error, which the catch
            // turns into ShowError.
            titleManager.setUserTitle(UserTitleSelection.SelectedTitle(title.id)).await()
            syntax.postSideEffect(UserTitlePickerScreenSideEffect.ShowSelectedTitle(title.id, title.name))
        } catch (e: Exception) {
            syntax.postSideEffect(UserTitlePickerScreenSideEffect.ShowError(context.getString(R.string.an_error_occurred)))
        } finally {
            // The flag is cleared in finally, so success, failure and cancellation all make
            // selection possible again.
            syntax.reduce { (this.state as? UserTitlePickerScreenState.Loaded)?.copy(selectInProgress = false) ?: this.state }
        }
    }
}
