package se.synenia.prenly.domain.model

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A publication title. visibleIn names the places the title is offered in (see the constants
 * below); the is... checks read it.
 */
@Serializable
data class Title(
    val id: Int = 0,
    val name: String? = null,
    val slug: String? = null,
    val description: String? = null,
    @SerialName("relative_path") val relativePath: String? = null,
    val thumbnail: Media? = null,
    val language: String? = null,
    @SerialName("visible_in") val visibleIn: List<String> = emptyList(),
    @SerialName("user_searchable") val isUserSearchable: Boolean = false,
    @SerialName("article_sharing_allowed") val isArticleSharingAllowed: Boolean = false,
    @SerialName("preselected_in_automatic_downloads") val preselectedInAutomaticDownloads: Boolean = false,
) : java.io.Serializable {

    /** The title's language as a locale (BCP 47 tag); the device locale when none is set. */
    val locale: Locale
        get() = if (language.isNullOrEmpty()) Locale.getDefault() else Locale.forLanguageTag(language)

    /**
     * Each is... check is an exact, case-sensitive match in visibleIn; an empty list makes every
     * check false.
     */
    fun isVisibleInArchive(): Boolean = ARCHIVE in visibleIn

    fun isEnabledInTitlePages(): Boolean = TITLE_PAGES in visibleIn

    /**
     * Visibility only; whether the title starts preselected is preselectedInAutomaticDownloads.
     */
    fun isVisibleInAutomaticDownloads(): Boolean = AUTOMATIC_DOWNLOADS in visibleIn

    /** True when the user may pick this title as the preferred one. */
    fun isUserPreferredOption(): Boolean = USER_PREFERRED_TITLE in visibleIn

    companion object {
        /**
         * Changing one of these strings makes the matching check false for every title.
         */
        const val ARCHIVE = "archive"
        const val TITLE_PAGES = "title_pages"
        const val AUTOMATIC_DOWNLOADS = "automatic_downloads"
        const val USER_PREFERRED_TITLE = "user_preferred_title"
    }
}
