package se.synenia.media.reader.screens.adapter.items

/** The large title at the top of a title page, with an optional icon (the favourite toggle). */
data class BigTitleItem(val name: String, override val id: Long, val iconData: IconData?) : PublicationPreviewAdapterItem
