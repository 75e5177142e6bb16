package se.synenia.media.reader.screens.voiceselect.adapter.model

/** The "downloading new voices" row. */
class DownloadDisplayObject : VoiceSelectDisplayObject() {
    /**
     * All instances are equal, so the list treats every download row as the same row.
     */
    override fun equals(other: Any?) = other is DownloadDisplayObject

    /**
     * Constant, to match equals.
     */
    override fun hashCode() = 0
}
