/*
 * Parameterless action, sent to the processor by the observeTitles extension.
 */
package se.synenia.media.reader.screens.usertitlepicker.state

internal data object ObserveTitles : UserTitlePickerScreenAction
