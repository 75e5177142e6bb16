/*
 * A start-page part decoded from the "dynamic" component name. It holds only an id, and a null
 * serialized id reads as 0.
 */
package se.synenia.prenly.domain.model.startpage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName(StartPagePartTitleGroup.COMPONENT_NAME)
data class StartPagePartTitleGroup(
    @SerialName("id")
    private val _id: Int? = 0
) : StartPagePart {

    val id: Int
        get() = _id ?: 0

    companion object {
        const val COMPONENT_NAME = "dynamic"
    }
}
