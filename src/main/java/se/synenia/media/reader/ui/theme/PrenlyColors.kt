/*
 * Groups the app's own top-bar and text colors with a Material ColorScheme, so one value carries
 * the whole palette.
 */
package se.synenia.media.reader.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

data class PrenlyColors(
    val topBarColor: Color,
    val topBarTextColor: Color,

    val muteTextColor: Color,
    val labelTextColor: Color,
    val neutralTextColor: Color,
    val itemLabelTextColor: Color,

    val material: ColorScheme,
)
