package unnamed

import kotlinx.serialization.Serializable

/** A stored queue entry. */
@Serializable
data class SavedQueueItem(val id: Long, val audio: AudioItem?)
