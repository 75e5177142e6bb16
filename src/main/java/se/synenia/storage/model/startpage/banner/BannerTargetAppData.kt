/*
 * Serializable target app of a banner, read from android_app_id; null when absent.
 */
package se.synenia.storage.model.startpage.banner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BannerTargetAppData(
    @SerialName("android_app_id")
    val appId: String? = null
)
