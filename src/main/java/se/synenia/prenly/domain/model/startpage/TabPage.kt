package se.synenia.prenly.domain.model.startpage

/**
 * One configured bottom tab. name is null when the tab uses its type's default title.
 */
data class TabPage(
    val icon: Icon,
    val name: String?,
    val type: TabPageType,
    val customTabProperties: CustomTabProperties? = null
) {
    /**
     * Custom.fallbackIcon is itself an Icon, so a fallback may be another Custom with its own
     * fallback.
     */
    sealed interface Icon {
        /** UNKNOWN stands for an icon name the app does not know. */
        enum class Predefined : Icon {
            BUBBLE, CALENDAR, CART, CHESS_HORSE, CLOCK, CONTACT, DOWNLOAD, FIRST_NEWS, GALLERY, GEAR,
            GRID, HEADPHONES, HEART, HEART_OUTLINE, HOUSE, IMAGES_TEXT, LAPTOP, LINK, LIST, MAGNIFIER,
            MICROPHONE, NEWS, NEWSPAPER, SEARCH, SUDOKU, TOOLS, USER, USER_WITH_PAPER, VIDEO, WEB, UNKNOWN
        }

        /** A drawable of the app looked up by name, with the icon to show when it is missing. */
        data class Custom(val drawableResName: String, val fallbackIcon: Icon) : Icon
    }

    enum class TabPageType {
        START, ARCHIVE, MY_CONTENT, TITLE_PAGE, PODCASTS, SETTINGS, CUSTOM, UNKNOWN
    }

    /**
     * Settings for a web tab: url to load and extra HTTP headers, each given as one string.
     */
    data class CustomTabProperties(
        val showBrowserNavigator: Boolean,
        val enableJsBridge: Boolean,
        val extraHttpHeaders: List<String>,
        val url: String
    )
}
