package unnamed

/**
 * Holds the shared sentinel; keep this one instance so identity checks hold.
 */
object EmptyLists {
    /** The queue before the player has reported one; compared by identity, so no other empty list is taken for it. */
    @JvmField
    val emptyQueue: List<QueueEntry> = ArrayList(0)
}
