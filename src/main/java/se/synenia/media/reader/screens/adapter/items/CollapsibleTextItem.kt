package se.synenia.media.reader.screens.adapter.items

/** A text that shows maxRows lines while collapsed. */
data class CollapsibleTextItem(
    val text: String,
    val maxRows: Int,
    val isCollapsed: Boolean,
    val itemId: Long,
) : PublicationPreviewAdapterItem {
    /**
     * The id comes from the caller's itemId, so it stays the same when isCollapsed changes.
     */
    override val id: Long get() = itemId
}
