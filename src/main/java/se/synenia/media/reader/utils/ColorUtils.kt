package se.synenia.media.reader.utils

import android.graphics.Color

object ColorUtils {
    /** The colour a string such as "#RRGGBB" names, or defaultColor when it names none. */
    @JvmStatic
    fun parseColor(color: String?, defaultColor: Int): Int =
        try {
            if (color.isNullOrEmpty()) defaultColor else Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            defaultColor
        }
}
