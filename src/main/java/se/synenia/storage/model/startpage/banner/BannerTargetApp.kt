/*
 * Banner target for an app: "application" is the "type" value that selects this class, and
 * targetName returns that same constant.
 */
package se.synenia.storage.model.startpage.banner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName(BannerTargetApp.COMPONENT_NAME)
data class BannerTargetApp(
    val data: BannerTargetAppData,
) : BannerTarget {
    override val targetName: String
        get() = COMPONENT_NAME

    companion object {
        const val COMPONENT_NAME = "application"
    }
}
