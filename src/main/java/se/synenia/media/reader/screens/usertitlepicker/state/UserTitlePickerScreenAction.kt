/*
 * Actions the processor receives; SelectTitle carries only an integer position.
 */
package se.synenia.media.reader.screens.usertitlepicker.state

internal sealed interface UserTitlePickerScreenAction {
    data class SelectTitle(
        val position: Int
    ): UserTitlePickerScreenAction
}
