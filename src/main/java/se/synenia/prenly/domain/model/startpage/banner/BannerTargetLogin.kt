/*
 * Describes a login banner target as a payload-free singleton, serialized under "type" value
 * "login"; targetName returns that same name.
 */
package se.synenia.prenly.domain.model.startpage.banner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@SerialName(BannerTargetLogin.COMPONENT_NAME)
@JsonClassDiscriminator("type")
data object BannerTargetLogin : BannerTarget {
    const val COMPONENT_NAME = "login"

    override val targetName: String
        get() = COMPONENT_NAME
}
