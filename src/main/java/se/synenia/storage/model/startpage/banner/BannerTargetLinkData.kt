/*
 * Link target payload; url is optional and decodes to null when missing.
 */
package se.synenia.storage.model.startpage.banner

import kotlinx.serialization.Serializable

@Serializable
data class BannerTargetLinkData(val url: String? = null)
