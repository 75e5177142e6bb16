package se.synenia.media.reader.event

/** A link to share was fetched; the screen in front offers the share sheet. */
class SharingUrlEvent(private val url: String) {
    /**
     * This is an explicit getter because the property is private.
     */
    fun getUrl(): String = url
}
