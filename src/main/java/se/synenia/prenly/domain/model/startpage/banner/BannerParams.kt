/*
 * Decoded banner settings: a list of images, an optional target for where the banner leads, and
 * optional alt text read from the image_alt_text key.
 */
package se.synenia.prenly.domain.model.startpage.banner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import se.synenia.prenly.domain.model.startpage.BannerImage

/**
 * Neither target nor altText has a default, so by default their keys must appear in the JSON, even
 * when null.
 */
@Serializable
data class BannerParams(
    @SerialName(JSON_IMAGES)
    val images: List<BannerImage>,
    @SerialName(JSON_TARGET)
    val target: BannerTarget?,
    @SerialName(JSON_IMAGE_ALT_TEXT)
    val altText: String?
) {
    companion object {
        private const val JSON_IMAGES = "images"
        private const val JSON_TARGET = "target"
        private const val JSON_IMAGE_ALT_TEXT = "image_alt_text"
    }
}
