package unnamed

import kotlinx.serialization.Serializable

/** A stored recently played item and the position (ms) it was left at. */
@Serializable
data class SavedRecentItem(val position: Long, val audio: AudioItem?)
