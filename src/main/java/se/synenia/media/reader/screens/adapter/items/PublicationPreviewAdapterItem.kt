package se.synenia.media.reader.screens.adapter.items

/** A row of PublicationPreviewAdapter; id is the row's stable id. */
interface PublicationPreviewAdapterItem {
    /**
     * The adapter's getItemId returns this for the row's position.
     */
    val id: Long
}
