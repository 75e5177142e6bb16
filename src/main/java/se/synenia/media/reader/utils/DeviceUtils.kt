package se.synenia.media.reader.utils

import android.content.Context

/**
 * 600 dp is the usual smallest-width line between phones and tablets.
 */
object DeviceUtils {
    /** Phones: the shorter side of the screen is under 600 dp. */
    @JvmStatic
    fun deviceHasSmallScreen(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp < 600
}
