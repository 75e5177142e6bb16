/*
 * Pairs a duration with a position; remaining is their difference.
 */
package se.synenia.media.reader.audio

data class PlaybackTiming(val duration: Long, val position: Long) {
    val remaining get() = duration - position
}
