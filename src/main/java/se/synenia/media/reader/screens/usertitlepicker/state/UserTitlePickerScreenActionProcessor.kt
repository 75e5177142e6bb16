package se.synenia.media.reader.screens.usertitlepicker.state

import org.orbitmvi.orbit.syntax.Syntax as SimpleSyntax

/**
 * One entry point for every action; implementations read and update state through the supplied
 * Orbit syntax.
 */
internal interface UserTitlePickerScreenActionProcessor {
    suspend operator fun invoke(
        orbitSyntax: SimpleSyntax<UserTitlePickerScreenState, UserTitlePickerScreenSideEffect>,
        action: UserTitlePickerScreenAction
    )
}
