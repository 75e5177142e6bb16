/*
 * Serializable BannerTarget variant wrapping BannerTargetLinkData, identified by the name "link".
 */
package se.synenia.storage.model.startpage.banner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("type")
@SerialName(value = BannerTargetLink.COMPONENT_NAME)
data class BannerTargetLink(val data: BannerTargetLinkData) : BannerTarget {
    override val targetName: String get() = COMPONENT_NAME
    companion object {
        const val COMPONENT_NAME = "link"
    }
}
