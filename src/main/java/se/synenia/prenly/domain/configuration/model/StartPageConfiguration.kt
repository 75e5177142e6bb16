/*
 * Models the result of loading start page configuration as either an Error holding a Throwable or
 * a Success carrying optional start and title page data, the tab pages and optional color strings.
 */
package se.synenia.prenly.domain.configuration.model

import se.synenia.prenly.domain.model.StartPageData
import se.synenia.prenly.domain.model.TitlePage
import se.synenia.prenly.domain.model.startpage.TabPage

sealed interface StartPageConfiguration {

    /**
     * Returns true only for the Error variant and false for Success.
     */
    fun isError(): Boolean {
        return this is Error
    }

    data class Error(val error: Throwable) : StartPageConfiguration

    data class Success(
        val startPage: StartPageData?,
        val titlePage: TitlePage?,
        val tabPages: List<TabPage>,
        val topBarColor: String?,
        val topBarTextColor: String?,
        val tabBarBackgroundColor: String?,
        val tabBarSelectedTextColor: String?
    ) : StartPageConfiguration

}
