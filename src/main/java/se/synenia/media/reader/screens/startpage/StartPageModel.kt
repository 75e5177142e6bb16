/*
 * Represents the start page's outcome as either an error holding its throwable or a success
 * holding optional start page data, the tab pages with tab bar colors, and the top bar color.
 */
package se.synenia.media.reader.screens.startpage

import se.synenia.media.reader.config.ColorStringValueWithDefaultColorResource
import se.synenia.media.reader.screens.startpage.model.TabPage
import se.synenia.prenly.domain.model.StartPageData

sealed class StartPageModel {
    class Error(val throwable: Throwable) : StartPageModel()

    class Success(
        val startPageData: StartPageData?,
        val tabPagesModel: TabPagesModel,
        val topBarBackgroundColor: ColorStringValueWithDefaultColorResource
    ) : StartPageModel() {
        data class TabPagesModel(
            val tabPages: List<TabPage>,
            val tabBarBackgroundColor: ColorStringValueWithDefaultColorResource,
            val tabBarSelectedTextColor: ColorStringValueWithDefaultColorResource
        )
    }

    /**
     * True only for the Error subclass. Any Success yields false.
     */
    val isError: Boolean
        get() = this is Error
}
