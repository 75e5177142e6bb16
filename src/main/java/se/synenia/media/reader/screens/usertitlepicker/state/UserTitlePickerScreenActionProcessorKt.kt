/*
 * Extension that invokes a processor with the shared ObserveTitles object, so callers need not
 * build the action.
 */
@file:JvmName("UserTitlePickerScreenActionProcessorKt")

package se.synenia.media.reader.screens.usertitlepicker.state

import org.orbitmvi.orbit.syntax.Syntax

internal suspend fun UserTitlePickerScreenActionProcessor.observeTitles(
    orbitSyntax: Syntax<UserTitlePickerScreenState, UserTitlePickerScreenSideEffect>
) {
    this(orbitSyntax, ObserveTitles)
}
