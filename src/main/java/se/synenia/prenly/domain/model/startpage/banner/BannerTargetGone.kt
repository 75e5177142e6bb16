package se.synenia.prenly.domain.model.startpage.banner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoded when the banner target's type discriminator is "gone"; targetName returns the same
 * string, so both stay in step.
 */
@Serializable
@SerialName(BannerTargetGone.COMPONENT_NAME)
data object BannerTargetGone : BannerTarget {
    const val COMPONENT_NAME = "gone"

    override val targetName: String get() = COMPONENT_NAME
}
