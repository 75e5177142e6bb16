/*
 * A section header row of the voice list, holding the text it shows.
 */
package se.synenia.media.reader.screens.voiceselect.adapter.model

data class HeaderDisplayObject(val text: String) : VoiceSelectDisplayObject()
