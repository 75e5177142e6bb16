/*
 * A mutable record whose identity, the title id plus the issue id, is fixed at construction while
 * every other field may be overwritten. set and the copy constructor move those fields between
 * records. Equality and differs compare every constructor property.
 */
package se.synenia.prenly.domain.model

import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * The stored facts about one issue: what lists and the database hold, without its content.
 */
data class IssueInfo(
    val titleId: Int,
    val id: String,
    @JvmField var name: String? = null,
    var publicationDate: LocalDate? = null,
    @JvmField var thumbnail: Media? = null,
    var insertIssues: List<IssueInfo> = emptyList(),
    var availableOffline: Boolean = false,
    var mediaDownloaded: Boolean = false,
    var textDownloaded: Boolean = false,
    var read: Boolean = false,
    var downloadedDate: DateTime? = null,
    var lastReadDate: DateTime? = null
) {
    /**
     * Takes the other record's identity and then copies the rest through set.
     */
    constructor(other: IssueInfo) : this(other.titleId, other.id) {
        set(other)
    }

    val identifier: IssueIdentifier
        get() = IssueIdentifier(titleId, id)

    fun isAvailableOffline(): Boolean = availableOffline

    fun isRead(): Boolean = read

    val isTextDownloaded: Boolean get() = textDownloaded

    val isMediaDownloaded: Boolean get() = mediaDownloaded

    /**
     * True if any property differs, including the identity, because all of them are constructor
     * properties.
     */
    fun differs(other: IssueInfo): Boolean = this != other

    /** Copies every value except the identifier, which names the same issue. */
    fun set(other: IssueInfo) {
        name = other.name
        publicationDate = other.publicationDate
        thumbnail = other.thumbnail
        // Assigns the same list and Media references, so both records share them.
        insertIssues = other.insertIssues
        availableOffline = other.availableOffline
        mediaDownloaded = other.mediaDownloaded
        textDownloaded = other.textDownloaded
        read = other.read
        downloadedDate = other.downloadedDate
        lastReadDate = other.lastReadDate
    }
}
