package se.synenia.media.reader.screens.adapter.items

import se.synenia.media.reader.event.net.NoInternetCause

/** The row shown when the last page failed to load: why, a retry action and a way to My content. */
data class RetryArchiveItem(val cause: NoInternetCause, val textColor: Int) : PublicationPreviewAdapterItem {
    /**
     * A fixed id, so this row keeps its identity whenever the list is refreshed.
     */
    override val id: Long get() = -3L
}
