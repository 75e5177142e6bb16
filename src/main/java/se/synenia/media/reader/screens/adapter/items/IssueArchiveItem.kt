/*
 * One issue cell, compared by value as a data class, with values derived from its identifier and
 * names for display.
 */
package se.synenia.media.reader.screens.adapter.items

import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Media

/** An issue cover cell; isLoading while the issue is being opened. */
data class IssueArchiveItem(
    val issueIdentifier: IssueIdentifier,
    val titleName: String?,
    val issueName: String?,
    val thumbnailMedia: Media?,
    val isLoading: Boolean,
    val downloadProgress: PrenlyIssueManager.DownloadProgress?,
) : PublicationPreviewAdapterItem {
    /**
     * The hash of the identifier's string as a Long, so the same issue keeps one id across lists.
     */
    override val id: Long get() = issueIdentifier.toString().hashCode().toLong()

    val titleId: Int get() = issueIdentifier.titleId

    val issueId: String? get() = issueIdentifier.issueId

    /**
     * Missing names are skipped: a title "Daily" with no issue name gives "Daily", and both
     * missing gives "".
     */
    val contentDescriptionName: String get() = listOfNotNull(titleName, issueName).joinToString(" ")

    fun hasMedia() = thumbnailMedia != null
}
