package unnamed

/** What AudioQueuePlayer asks the audio service to do next. */
sealed class PlaybackEvent

/** Nothing to play; closed when the user closed the player. */
data class ClosedEvent(val closed: Boolean) : PlaybackEvent()

/** The item that was current when the queue was stored, at its stored position. */
data class RestoredEvent(val closed: Boolean, val entry: RecentEntry) : PlaybackEvent()

/**
 * The entry's audio is being fetched.
 */
data class LoadingEvent(val entry: RecentEntry) : PlaybackEvent()

/**
 * The entry is now playing.
 */
data class PlayingEvent(val entry: RecentEntry) : PlaybackEvent()

/**
 * The item's audio could not be fetched; error names the item.
 */
data class FailedEvent(val error: ErrorItem) : PlaybackEvent()
