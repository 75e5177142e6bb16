/*
 * Banner target chosen when "type" is "application"; it wraps optional app data and exposes its
 * app id.
 */
package se.synenia.prenly.domain.model.startpage.banner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("application")
data class BannerTargetApp(val data: BannerTargetAppData? = null) : BannerTarget {
    /**
     * Same string as the serial name used for decoding.
     */
    override val targetName: String get() = COMPONENT_NAME
    val appId: String? get() = data!!.appId

    companion object {
        const val COMPONENT_NAME = "application"
    }
}
