package se.synenia.media.reader.screens.replicaoverview.state

/** The part the overview is at, and whether there are parts before and after it. */
data class BookmarkNavigatorState(@JvmField val label: String, @JvmField val hasNext: Boolean, @JvmField val hasPrevious: Boolean) {
    /** No other part to go to. */
    fun isEmpty() = !hasNext && !hasPrevious
}
