package se.synenia.media.reader.screens.adapter.items

/**
 * A heading row. requestId changes with each search, so a new search makes the row differ even
 * with the same text; isAccessibilityHeading marks the view as a heading for TalkBack.
 */
data class HeaderArchiveItem @JvmOverloads constructor(
    val title: String,
    override val id: Long,
    val requestId: Long = 0,
    val isAccessibilityHeading: Boolean = false,
    val role: HeaderRole = HeaderRole.Header,
) : PublicationPreviewAdapterItem
