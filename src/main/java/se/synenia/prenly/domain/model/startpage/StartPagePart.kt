/*
 * Defines the kinds of start page components. In JSON, the "component" field picks which subtype
 * to decode, and fromName builds a part from a component name and a loose parameter map. Every
 * part inherits the defaults below unless it overrides them.
 */
package se.synenia.prenly.domain.model.startpage

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlin.jvm.JvmStatic

@Serializable
@JsonClassDiscriminator("component")
sealed interface StartPagePart {

    /**
     * By default a part shows one issue.
     */
    val issueLimit: Int
        get() = 1

    /**
     * Nullable, so an override may return null instead of this empty default.
     */
    val issues: List<String>?
        get() = emptyList()

    val titleIds: List<Int>
        get() = emptyList()

    companion object {
        // JvmStatic lets Java call StartPagePart.fromName directly. An unknown or null name
        // returns null.
        @JvmStatic
        fun fromName(name: String?, params: Map<String, Any?>?): StartPagePart? = when (name) {
            "issue-header" -> StartPagePartLatestIssueHeader(params)
            "carousel-large" -> StartPagePartCarouselLarge(params)
            "carousel-small" -> StartPagePartCarouselSmall(params)
            "carousel-extra-large" -> StartPagePartCarouselMedium(params)
            "banner" -> StartPagePartBanner()
            // Using the constant keeps this key the same as the articles part's own name.
            StartPagePartArticles.COMPONENT_NAME -> StartPagePartArticles(params)
            "carousel" -> StartPagePartCarousel(params)
            "text" -> StartPagePartText()
            "podcasts" -> StartPagePartPodcast()
            "single-issue" -> StartPagePartSingleIssue(params)
            "historical" -> StartPagePartHistorical(params)
            "dynamic" -> StartPagePartTitleGroup()
            else -> null
        }
    }
}
