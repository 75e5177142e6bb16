/*
 * Holds one start-page tab ready for display: the icon and fallback title as Android resource ids,
 * an optional name, its kind, and parcelable settings for custom tabs.
 */
package se.synenia.media.reader.screens.startpage.model

import android.os.Parcelable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import kotlinx.parcelize.Parcelize

data class TabPage(
    val index: Int,
    @DrawableRes val icon: Int,
    val name: String?,
    @StringRes val fallbackNameResourceId: Int, // In case name is null
    val type: TabPageType,
    val customTabProperties: CustomTabProperties? = null,
) {
    /**
     * Built from the type and the position, so a CUSTOM tab at index 2 gets "tab-custom-2".
     */
    val id = "tab-${type.name.lowercase()}-$index"

    enum class TabPageType {
        START, ARCHIVE, MY_CONTENT, TITLE_PAGE, PODCASTS, SETTINGS, CUSTOM
    }

    @Parcelize data class CustomTabProperties(
        val showBrowserNavigator: Boolean,
        val enableJsBridge: Boolean,
        val extraHttpHeaders: List<String>,
        val url: String,
    ) : Parcelable
}
