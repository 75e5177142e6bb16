package se.synenia.media.reader.screens.adapter.items

import se.synenia.prenly.domain.model.Media

/** A title cell of the titles overview and the favourites, with an optional favourite icon. */
data class TitleOverviewItem(val titleId: Int, val name: String?, val thumbnail: Media?, val iconData: IconData?) :
    PublicationPreviewAdapterItem {
    /**
     * The title id is the row id, so a title keeps its row across refreshes.
     */
    override val id: Long get() = titleId.toLong()
}
