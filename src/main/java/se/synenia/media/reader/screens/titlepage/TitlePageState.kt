package se.synenia.media.reader.screens.titlepage

import se.synenia.media.reader.event.net.NoInternetCause
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewAdapterItem

/**
 * Either the page's content or, when loading fails for lack of a connection, the cause and the
 * colour to draw its text in.
 */
sealed class TitlePageState {
    /**
     * The page's rows and title; isOccupied while a page loads or after a failed one (no paging
     * then), showTopBarHeader once the big title has scrolled out of view.
     */
    data class TitlePageData(
        val items: List<PublicationPreviewAdapterItem> = emptyList(),
        val topHeader: String = "",
        val isFinished: Boolean = false,
        val isOccupied: Boolean = false,
        val showTopBarHeader: Boolean = false,
    ) : TitlePageState()

    data class TitlePageError(val cause: NoInternetCause, val textColor: Int) : TitlePageState()
}
