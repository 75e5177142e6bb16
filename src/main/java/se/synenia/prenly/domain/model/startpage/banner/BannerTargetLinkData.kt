/*
 * Holds the optional URL of a link banner target; toString prints only that URL.
 */
package se.synenia.prenly.domain.model.startpage.banner

import kotlinx.serialization.Serializable

@Serializable
data class BannerTargetLinkData(
    val url: String? = null
) {
    override fun toString(): String {
        return "BannerTargetLinkData(url=$url)"
    }
}
