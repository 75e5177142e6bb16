package se.synenia.prenly.domain.model.startpage.banner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name and targetName both come from COMPONENT_NAME, so the JSON discriminator
 * "empty" and the reported target name can't drift apart.
 */
@Serializable
@SerialName(BannerTargetEmpty.COMPONENT_NAME)
data object BannerTargetEmpty : BannerTarget {
    const val COMPONENT_NAME = "empty"

    override val targetName: String get() = COMPONENT_NAME
}
