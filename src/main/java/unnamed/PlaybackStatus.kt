/*
 * A playback state, plus flags for previous and next item availability.
 */
package unnamed

data class PlaybackStatus(
    val state: PlaybackState,
    val previousItemAvailable: Boolean,
    val nextItemAvailable: Boolean,
)
