/*
 * Describes a banner's serialized settings: an image list plus an optional target and alt text.
 */
package se.synenia.storage.model.startpage.banner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import se.synenia.storage.model.startpage.BannerImage

/**
 * target and altText default to null, so JSON without those keys still decodes, but images must be
 * present.
 */
@Serializable
data class BannerParams(
    @SerialName(JSON_IMAGES)
    val images: List<BannerImage>,
    @SerialName(JSON_TARGET)
    val target: BannerTarget? = null,
    @SerialName(JSON_IMAGE_ALT_TEXT)
    val altText: String? = null,
) {
    companion object {
        private const val JSON_IMAGES = "images"
        private const val JSON_IMAGE_ALT_TEXT = "image_alt_text"
        private const val JSON_TARGET = "target"
    }
}
