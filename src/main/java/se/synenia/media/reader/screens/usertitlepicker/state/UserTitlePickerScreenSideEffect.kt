/*
 * One-shot events for the screen: a chosen title's id and nullable name, or an error message.
 */
package se.synenia.media.reader.screens.usertitlepicker.state

internal sealed interface UserTitlePickerScreenSideEffect {
    data class ShowSelectedTitle(
        val id: Int,
        val name: String?
    ) : UserTitlePickerScreenSideEffect

    data class ShowError(
        val msg: String
    ) : UserTitlePickerScreenSideEffect
}
