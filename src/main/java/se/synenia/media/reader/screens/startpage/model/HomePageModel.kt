package se.synenia.media.reader.screens.startpage.model

import se.synenia.prenly.domain.model.StartPageData
import se.synenia.prenly.domain.model.UserPreferredTitle

/**
 * What the home page shows: the configured start page or the error that left the app without
 * one, with checksums that change when the start page or, with it, the titles and favourites do.
 */
data class HomePageModel(
    val startPageContent: StartPageContent,
    val startPageChecksum: String?,
    val startPageWithTitlesChecksum: String?,
    val userPreferredTitle: UserPreferredTitle?,
) {
    sealed class StartPageContent {
        /**
         * null startPageData means the configuration loaded but has no start page.
         */
        data class Content(val startPageData: StartPageData?) : StartPageContent()

        /**
         * With Error, both checksums and the preferred title are null.
         */
        data class Error(val throwable: Throwable) : StartPageContent()
    }
}
