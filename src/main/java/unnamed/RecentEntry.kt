package unnamed

/** A recently played item and the position (ms) it was left at. */
data class RecentEntry(val position: Long, val audio: AudioItem)
