/*
 * Converts a list of domain tab pages into the start page's TabPage models. The public list
 * extension walks the list with each entry's position, and private helpers turn each entry's icon
 * into a drawable id, pick a fallback title string, translate the type and copy any custom-tab
 * settings. Icon lookup needs a Context to find custom drawables by name in the app's package. An
 * UNKNOWN tab type makes the conversion throw.
 */
@file:JvmName("TabPageKt")

package se.synenia.media.reader.screens.startpage.model

import android.content.Context
import androidx.annotation.DrawableRes
import se.synenia.media.reader.base.R
import se.synenia.media.reader.R as ReaderR
import se.synenia.prenly.domain.model.startpage.TabPage as DomainTabPage
import se.synenia.prenly.domain.model.startpage.TabPage.Icon
import timber.log.Timber

/**
 * Each predefined icon maps to a bundled drawable, while a custom icon is looked up by resource
 * name at runtime, which is why the getIdentifier lint warning is suppressed and a Context is
 * needed.
 */
@Suppress("DiscouragedApi")
@DrawableRes
private fun DomainTabPage.Icon.toStartPageModelIcon(context: Context): Int {
    return when (this) {
            Icon.Predefined.BUBBLE -> ReaderR.drawable.ic_tab_bubble
            Icon.Predefined.CALENDAR -> ReaderR.drawable.ic_tab_calendar
            Icon.Predefined.CART -> ReaderR.drawable.ic_tab_cart
            Icon.Predefined.CHESS_HORSE -> ReaderR.drawable.ic_tab_chess_horse
            Icon.Predefined.CLOCK -> ReaderR.drawable.ic_tab_clock
            Icon.Predefined.CONTACT -> ReaderR.drawable.ic_tab_contact
            Icon.Predefined.DOWNLOAD -> ReaderR.drawable.ic_tab_download
            Icon.Predefined.FIRST_NEWS -> ReaderR.drawable.ic_tab_first_news
            Icon.Predefined.GALLERY -> ReaderR.drawable.ic_tab_gallery
            Icon.Predefined.GEAR -> ReaderR.drawable.ic_tab_gear
            Icon.Predefined.GRID -> ReaderR.drawable.ic_tab_grid
            Icon.Predefined.HEADPHONES -> ReaderR.drawable.ic_tab_headphones
            Icon.Predefined.HEART -> ReaderR.drawable.ic_tab_heart
            Icon.Predefined.HEART_OUTLINE -> ReaderR.drawable.ic_tab_heart_outline
            Icon.Predefined.HOUSE -> ReaderR.drawable.ic_tab_house
            Icon.Predefined.IMAGES_TEXT -> ReaderR.drawable.ic_tab_images_text
            Icon.Predefined.LAPTOP -> ReaderR.drawable.ic_tab_laptop
            Icon.Predefined.LINK -> ReaderR.drawable.ic_tab_link
            Icon.Predefined.LIST -> ReaderR.drawable.ic_tab_list
            Icon.Predefined.MAGNIFIER -> ReaderR.drawable.ic_tab_magnifier
            Icon.Predefined.MICROPHONE -> ReaderR.drawable.ic_tab_microphone
            Icon.Predefined.NEWS -> ReaderR.drawable.ic_tab_news
            Icon.Predefined.NEWSPAPER -> ReaderR.drawable.ic_tab_newspaper
            Icon.Predefined.SEARCH -> ReaderR.drawable.ic_tab_search
            Icon.Predefined.SUDOKU -> ReaderR.drawable.ic_tab_sudoku
            Icon.Predefined.TOOLS -> ReaderR.drawable.ic_tab_tools
            Icon.Predefined.USER -> ReaderR.drawable.ic_tab_user
            Icon.Predefined.USER_WITH_PAPER -> ReaderR.drawable.ic_tab_user_with_paper
            Icon.Predefined.VIDEO -> ReaderR.drawable.ic_tab_video
            Icon.Predefined.WEB -> ReaderR.drawable.ic_tab_web
            // UNKNOWN reuses the link drawable instead of failing.
            Icon.Predefined.UNKNOWN -> ReaderR.drawable.ic_tab_link
            is Icon.Custom -> {
                val res = context.resources
                // getIdentifier returns 0 when no drawable of that name exists, so 0 becomes null
                // and leads to the fallback branch.
                res.getIdentifier(drawableResName, "drawable", context.packageName).takeIf { it != 0 } ?: run {
                    // Custom drawable missing, fall back to the predefined icon
                    Timber.i("No drawable %s", drawableResName)
                    // This return leaves the whole function with the fallback's result, and the
                    // fallback goes through this same mapping.
                    return this.fallbackIcon.toStartPageModelIcon(context)
                }
            }
    }
}

/**
 * Picks the string to show when a tab has no name; UNKNOWN gets the home title here, though
 * typeFromDomainType rejects it.
 */
private fun DomainTabPage.TabPageType.toStartPageFallbackName(): Int {
    return when (this) {
        DomainTabPage.TabPageType.START, DomainTabPage.TabPageType.UNKNOWN -> R.string.tab_title_home
        DomainTabPage.TabPageType.ARCHIVE -> R.string.tab_title_archive
        DomainTabPage.TabPageType.MY_CONTENT -> R.string.tab_title_my_content
        DomainTabPage.TabPageType.TITLE_PAGE -> R.string.tab_title_titles_overview
        DomainTabPage.TabPageType.PODCASTS -> R.string.tab_title_podcasts
        DomainTabPage.TabPageType.SETTINGS -> R.string.tab_title_settings
        DomainTabPage.TabPageType.CUSTOM -> R.string.tab_title_custom
    }
}

/**
 * Copies the custom-tab settings field by field into the parcelable start-page model.
 */
private fun DomainTabPage.CustomTabProperties.customPropertiesFromDomainCustomProperties() = TabPage.CustomTabProperties(
    showBrowserNavigator = showBrowserNavigator,
    enableJsBridge = enableJsBridge,
    extraHttpHeaders = extraHttpHeaders,
    url = url,
)

/**
 * One-to-one mapping of the tab kinds the start page supports.
 */
private fun DomainTabPage.TabPageType.typeFromDomainType(): TabPage.TabPageType {
    return when (this) {
        DomainTabPage.TabPageType.START -> TabPage.TabPageType.START
        DomainTabPage.TabPageType.ARCHIVE -> TabPage.TabPageType.ARCHIVE
        DomainTabPage.TabPageType.MY_CONTENT -> TabPage.TabPageType.MY_CONTENT
        DomainTabPage.TabPageType.TITLE_PAGE -> TabPage.TabPageType.TITLE_PAGE
        DomainTabPage.TabPageType.PODCASTS -> TabPage.TabPageType.PODCASTS
        DomainTabPage.TabPageType.SETTINGS -> TabPage.TabPageType.SETTINGS
        DomainTabPage.TabPageType.CUSTOM -> TabPage.TabPageType.CUSTOM
        // error() throws IllegalStateException, so a single UNKNOWN entry aborts the whole list
        // conversion.
        DomainTabPage.TabPageType.UNKNOWN -> error("This model doesn't support unknown tab type")
    }
}

/**
 * The index comes from list position, so tab ids follow input order; the name stays nullable and
 * the fallback string id is always filled in for when it is null.
 */
fun List<DomainTabPage>.startPageTabPagesFromDomainModels(content: Context): List<TabPage> {
    // An empty input list gives an empty result.
    return mapIndexed { index, tabPage ->
        TabPage(
            index = index,
            icon = tabPage.icon.toStartPageModelIcon(content),
            name = tabPage.name,
            fallbackNameResourceId = tabPage.type.toStartPageFallbackName(),
            type = tabPage.type.typeFromDomainType(),
            customTabProperties = tabPage.customTabProperties?.customPropertiesFromDomainCustomProperties(),
        )
    }
}
