/*
 * Serializable group of title ids tagged with a raw type string; missing JSON keys fall back to
 * the declared defaults.
 */
package se.synenia.storage.model.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TitleGroup(
    @SerialName("type")
    val groupTypeAsString: String = "",
    @SerialName("title_ids")
    val titleIds: List<Int> = listOf(),
)
