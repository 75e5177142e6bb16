package se.synenia.prenly.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A media file of an issue, named by its content hash.
 */
@Serializable
data class IssueMedia(
    @SerialName("hash") val hash: String? = null,
    @SerialName("type") val type: String? = null,
    @SerialName("size") val size: Long = 0
) : java.io.Serializable
