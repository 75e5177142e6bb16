package unnamed

import kotlinx.serialization.Serializable

/** The stored queue; nextId is the last queue id handed out. */
@Serializable
data class AudioQueue(val nextId: Long, val items: List<SavedQueueItem>)
