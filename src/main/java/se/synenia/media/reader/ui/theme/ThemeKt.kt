/*
 * Builds the app palette and supplies it to composables. PrenlyTheme makes a PrenlyColors from
 * fixed colors plus two top-bar colors read from Preferences, publishes it through a
 * CompositionLocal, and wraps the content in MaterialTheme using the palette's Material scheme.
 * Code inside the theme reads the palette through MaterialTheme.prenlyColors.
 */
@file:JvmName("ThemeKt")

package se.synenia.media.reader.ui.theme

import android.content.Context

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

import se.synenia.media.reader.utils.Preferences

/**
 * There is no default palette, so reading prenlyColors outside PrenlyTheme throws at once instead
 * of drawing with wrong colors.
 */
private val LocalColors = staticCompositionLocalOf<PrenlyColors> { error("CompositionLocal LocalColors not present") }

@Composable
fun PrenlyTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // No remember is used, so each recomposition of PrenlyTheme reads Preferences again and builds
    // a new palette.
    val colors = buildLightColorScheme(context)

    CompositionLocalProvider(
        LocalColors provides colors
    ) {
        MaterialTheme(
            colorScheme = colors.material,
            typography = Typography,
            content = content
        )
    }
}

val MaterialTheme.prenlyColors: PrenlyColors
    @Composable
    @ReadOnlyComposable
    get() = LocalColors.current

private fun buildLightColorScheme(context: Context): PrenlyColors {
    val topBarColor = topBarColor(context)
    val topBarTextColor = topBarTextColor(context)
    val itemLabelText = Color(0xFF797979)

    return PrenlyColors(
        topBarColor = topBarColor,
        topBarTextColor = topBarTextColor,

        muteTextColor = Color(0xFF666666),
        labelTextColor = Color(0xFF000000),
        neutralTextColor = Color(0xFF404040),
        itemLabelTextColor = itemLabelText,

        material = lightColorScheme(
            primary = Color(0xFF2376D8),
            secondary = Color(0xFF0D9184),
            tertiary = Color(0xFF648FDF),
        ),
    )
}

// Get the top bar color saved in the preferences, or a default when it can't be read
private fun topBarColor(context: Context): Color {
    // The fallback is the same blue used as the Material primary color.
    return try { Color(Preferences.getTopbarColor(context)) } catch (e: Exception) { Color(0xFF2376D8) }
}

// Get the top bar text color saved in the preferences, or a default when it can't be read
private fun topBarTextColor(context: Context): Color {
    // The fallback is opaque white.
    return try { Color(Preferences.getTopbarTextColor(context)) } catch (e: Exception) { Color(0xFFFFFFFF) }
}
