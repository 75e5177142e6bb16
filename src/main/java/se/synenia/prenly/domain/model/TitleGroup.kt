package se.synenia.prenly.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Domain twin of the app-config title group: a group type and its title ids. */
@Serializable
data class TitleGroup(
    @SerialName("type") val groupTypeAsString: String = "",
    @SerialName("title_ids") val titleIds: List<Int> = listOf(),
)
