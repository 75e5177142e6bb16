/*
 * Describes a banner target that opens a link, serialized under the "type" discriminator value
 * "link" with an optional data payload.
 */
package se.synenia.prenly.domain.model.startpage.banner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@SerialName(BannerTargetLink.COMPONENT_NAME)
@JsonClassDiscriminator("type")
data class BannerTargetLink(
    val data: BannerTargetLinkData? = null
) : BannerTarget {

    companion object {
        const val COMPONENT_NAME = "link"
    }

    /**
     * Returns the serial name, so it always matches the discriminator.
     */
    override val targetName: String
        get() = COMPONENT_NAME
}
