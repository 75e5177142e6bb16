/*
 * Stateless BannerTarget variant with no payload, serialized under the name "login".
 */
package se.synenia.storage.model.startpage.banner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("type")
@SerialName(value = BannerTargetLogin.COMPONENT_NAME)
data object BannerTargetLogin : BannerTarget {
    override val targetName: String get() = COMPONENT_NAME
    const val COMPONENT_NAME = "login"
}
