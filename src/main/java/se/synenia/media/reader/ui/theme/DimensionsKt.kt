/*
 * Reads a dimension from a theme attribute for Compose, falling back to the caller's default when
 * the theme does not define the attribute.
 */
@file:JvmName("DimensionsKt")

package se.synenia.media.reader.ui.theme

import android.content.Context
import android.util.TypedValue

import androidx.annotation.AttrRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun getDimension(
    @AttrRes attr: Int,
    default: Dp = 0.dp,
): Dp {
    return LocalContext.current.getValueFromAttrs(attr)?.run {
        // A non-zero resourceId means the attribute points at a dimension resource; otherwise the
        // TypedValue holds the value inline and is resolved with the display metrics.
        if (resourceId != 0) {
            // Resources give pixels, so dividing by density turns them back into dp; 48 px at
            // density 2 gives 24.dp.
            LocalContext.current.resources.getDimension(resourceId).dp / LocalDensity.current.density
        } else {
            getDimension(LocalContext.current.resources.displayMetrics).dp / LocalDensity.current.density
        }
    } ?: default
}

fun Context.getValueFromAttrs(@AttrRes attr: Int): TypedValue? {
    val typedValue = TypedValue()
    // An attribute missing from the theme yields no value
    return if (theme.resolveAttribute(attr, typedValue, true)) typedValue else null
}
