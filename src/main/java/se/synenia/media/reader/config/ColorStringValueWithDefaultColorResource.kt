/*
 * Pairs an optional color string with a fallback color resource and turns them into a color int.
 * The int is worked out on the first call and reused after that.
 */
package se.synenia.media.reader.config

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.res.ResourcesCompat

import se.synenia.media.reader.utils.ColorUtils

data class ColorStringValueWithDefaultColorResource(
    val color: String?,
    @ColorRes val defaultColorResource: Int
) {

    /**
     * This is not a constructor property, so equals ignores it and copy() starts with it empty.
     */
    private var resolvedColor: Int? = null

    private fun resolveColorInternal(context: Context): Int {
        val defaultColor = ResourcesCompat.getColor(context.resources, defaultColorResource, context.theme)
        return ColorUtils.parseColor(color, defaultColor)
    }

    fun resolveColor(context: Context): Int {
        // The first context's result is cached, so later calls ignore their own context and theme.
        return resolvedColor ?: resolveColorInternal(context).also {
            resolvedColor = it
        }
    }
}
