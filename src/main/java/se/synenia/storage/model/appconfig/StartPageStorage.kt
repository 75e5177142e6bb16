package se.synenia.storage.model.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import se.synenia.prenly.domain.model.startpage.StartPagePart

/**
 * The start page part of the app configuration: the home page's layout, the bottom tabs in order,
 * the bar colours (colour strings; null for the app's defaults) and how the title picker lists titles.
 */
@Serializable
data class StartPageStorage(
    val layout: List<StartPagePart>? = null,
    val tabs: List<Tab> = emptyList(),
    @SerialName("top_bar_color") val topBarColor: String? = null,
    @SerialName("top_bar_text_color") val topBarTextColor: String? = null,
    @SerialName("tab_bar_background_color") val tabBarBackgroundColor: String? = null,
    @SerialName("tab_bar_selected_text_color") val tabBarSelectedTextColor: String? = null,
    /** "list" or "grid". */
    @SerialName("title_picker_layout") val titlePickerLayout: String = "list",
    @SerialName("title_picker_show_title_names") val titlePickerShowTitleNames: Boolean = true,
) {
    /**
     * One tab: its type (start, archive, my_content, title_page, podcasts, settings, custom), a
     * predefined icon name or the name of an app drawable (with a predefined fallback), an optional
     * name and, for a custom tab, the web page it shows.
     */
    @Serializable
    data class Tab(
        val type: String,
        val icon: String = "unknown",
        @SerialName("fallback_icon") val fallbackIcon: String = "unknown",
        val name: String? = null,
        val url: String? = null,
        @SerialName("show_browser_navigator") val showBrowserNavigator: Boolean = false,
        @SerialName("enable_js_bridge") val enableJsBridge: Boolean = false,
        @SerialName("extra_http_headers") val extraHttpHeaders: List<String> = emptyList(),
    )
}
