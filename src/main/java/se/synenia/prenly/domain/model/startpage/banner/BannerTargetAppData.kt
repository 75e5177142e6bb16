/*
 * Holds the Android app id from the android_app_id key; an absent key decodes to null.
 */
package se.synenia.prenly.domain.model.startpage.banner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BannerTargetAppData(
    @SerialName("android_app_id")
    val appId: String? = null
)
