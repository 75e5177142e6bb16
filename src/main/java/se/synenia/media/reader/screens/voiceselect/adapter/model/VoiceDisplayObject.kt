/*
 * A voice row: the voice's id and shown name, whether it is the chosen voice, and the voice
 * itself.
 */
package se.synenia.media.reader.screens.voiceselect.adapter.model

import se.synenia.tts.Voice

data class VoiceDisplayObject(
    @JvmField val id: String,
    @JvmField val name: String,
    @JvmField val isSelected: Boolean,
    @JvmField val voice: Voice,
) : VoiceSelectDisplayObject()
