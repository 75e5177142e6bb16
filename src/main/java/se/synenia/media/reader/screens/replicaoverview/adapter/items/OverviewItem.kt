package se.synenia.media.reader.screens.replicaoverview.adapter.items

/** One cell of the page overview grid. */
interface OverviewItem {
    /** The part the item belongs to; null for an item outside the parts. */
    fun getBookmark(): Bookmark?

    val isSelected: Boolean
}
