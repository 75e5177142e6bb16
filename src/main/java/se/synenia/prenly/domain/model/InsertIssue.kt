/*
 * An insert issue from the issue JSON; every field has a default, so missing keys still decode.
 */
package se.synenia.prenly.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An issue inserted into (attached to) another issue.
 */
@Serializable
data class InsertIssue(
    @SerialName("title_id") val titleId: Int = 0,
    @SerialName("issue_id") val issueId: String? = null,
    @SerialName("name") val name: String? = null,
    @SerialName("thumbnail") val thumbnail: Media? = null
) {
    /**
     * Built on every access; a missing issueId gives an identifier with a null issue id.
     */
    val issueIdentifier: IssueIdentifier
        get() = IssueIdentifier(titleId, issueId)
}
