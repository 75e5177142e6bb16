package se.synenia.media.reader.screens.adapter.items

/** The row shown below the items while the next page loads. */
class LoadingArchiveItem : PublicationPreviewAdapterItem {
    override val id: Long = -2L

    /**
     * All instances are equal and share id -2, so any two loading rows compare the same.
     */
    override fun equals(other: Any?) = other is LoadingArchiveItem

    override fun hashCode() = id.hashCode()
}
