/*
 * Holds the title and issue of an issue banner target.
 */
package se.synenia.prenly.domain.model.startpage.banner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BannerTargetIssueData(
    @SerialName("title") private val _title: Int? = -1,
    @SerialName("issue") val issue: String? = null,
) {
    /**
     * An absent "title" field decodes to -1, while an explicit null title reads as 0.
     */
    val title: Int
        get() = _title ?: 0
}
