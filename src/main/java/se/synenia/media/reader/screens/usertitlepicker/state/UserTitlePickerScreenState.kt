/*
 * Screen state is either the Loading object or a Loaded snapshot of titles.
 */
package se.synenia.media.reader.screens.usertitlepicker.state

import se.synenia.media.reader.screens.usertitlepicker.state.entity.DisplayTitle
import se.synenia.prenly.domain.model.UserPreferredTitle

internal sealed interface UserTitlePickerScreenState {
    data object Loading : UserTitlePickerScreenState

    data class Loaded(
        val mode: UserPreferredTitle,
        val titles: List<DisplayTitle>,
        val selectInProgress: Boolean = false
    ) : UserTitlePickerScreenState
}
