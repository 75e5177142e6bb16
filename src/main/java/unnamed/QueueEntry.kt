package unnamed

/** A queued item; id is the queue item id the media session uses. */
data class QueueEntry(val id: Long, val item: AudioItem)
