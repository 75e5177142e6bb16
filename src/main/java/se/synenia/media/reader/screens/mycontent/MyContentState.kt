package se.synenia.media.reader.screens.mycontent

import se.synenia.media.reader.screens.adapter.items.PublicationPreviewAdapterItem

/**
 * Holds the my-content screen state: whether downloads are shown, plus the preview items to list.
 */
data class MyContentState(
    val showDownloads: Boolean,
    val items: List<PublicationPreviewAdapterItem>
) {

}
