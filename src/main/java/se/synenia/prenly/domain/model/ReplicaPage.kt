/*
 * One printed page of a replica issue, with its image and tappable boxes; each key missing from
 * the JSON takes its default, so absent boxes decode as empty.
 */
package se.synenia.prenly.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReplicaPage(
    @SerialName("page_no") val pageNumber: Int = 0,
    @SerialName("relative_path") val relativePath: String? = null,
    @SerialName("image") val imageMedia: Media? = null,
    @SerialName("boxes") val boxes: List<ReplicaPageBoxTO> = emptyList()
) : java.io.Serializable
