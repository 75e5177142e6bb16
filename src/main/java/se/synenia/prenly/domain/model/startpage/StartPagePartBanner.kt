/*
 * A start-page banner part, picked from the polymorphic layout by its "banner" name, with optional
 * banner parameters.
 */
package se.synenia.prenly.domain.model.startpage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import se.synenia.prenly.domain.model.startpage.banner.BannerParams

@Serializable
@SerialName(StartPagePartBanner.COMPONENT_NAME)
data class StartPagePartBanner(
    @SerialName("id")
    private val _id: Int? = 0,
    val params: BannerParams? = null
) : StartPagePart {

    /**
     * A null serialized id reads as 0.
     */
    val id: Int
        get() = _id ?: 0

    companion object {
        const val COMPONENT_NAME = "banner"
    }
}
