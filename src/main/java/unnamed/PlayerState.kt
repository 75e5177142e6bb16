package unnamed

/** The player as the app sees it; position (ms) was read at updatedAt (elapsed realtime) and moves at speed. */
data class PlayerState(
    val status: PlaybackStatus,
    val queue: List<QueueEntry>,
    val currentItem: AudioItem?,
    val position: Long,
    val speed: Float,
    val updatedAt: Long,
)
