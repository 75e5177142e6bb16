/*
 * One suspend entry point that takes the Orbit syntax context and an action to process.
 */
package se.synenia.media.reader.screens.usertitlepicker.state

import org.orbitmvi.orbit.syntax.Syntax

internal interface UserTitlePickerScreenActionProcessor {
    suspend operator fun invoke(
        orbitSyntax: Syntax<UserTitlePickerScreenState, UserTitlePickerScreenSideEffect>,
        action: UserTitlePickerScreenAction
    )
}
