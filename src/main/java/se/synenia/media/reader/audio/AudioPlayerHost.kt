package se.synenia.media.reader.audio

/** A screen that shows the mini audio player and can slide it out of the way. */
interface AudioPlayerHost {
    fun showAudioPlayer()
    fun hideAudioPlayer()
}
