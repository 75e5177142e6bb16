package se.synenia.media.reader.utils

import android.graphics.Color
import kotlin.math.pow

object ColorUtils {
    /** The colour a string such as "#RRGGBB" names, or defaultColor when it names none. */
    @JvmStatic
    fun parseColor(color: String?, defaultColor: Int): Int =
        try {
            // Null or empty gives the default without parsing; a malformed string makes parseColor
            // throw, which is caught below.
            if (color.isNullOrEmpty()) defaultColor else Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            defaultColor
        }

    /** The colour with its alpha set to alpha (0 to 1). */
    @JvmStatic
    fun setAlpha(color: Int, alpha: Float): Int = (color and 0xFFFFFF) or ((alpha.coerceIn(0f, 1f) * 255).toInt() shl 24)

    /**
     * The alpha at which foreground laid over background differs from background by contrast (0 to
     * 1) in luminance, with the channels gamma-expanded by gamma.
     */
    @JvmStatic
    fun calculateGammaCorrectAlpha(foreground: Int, background: Int, contrast: Double, gamma: Double): Float {
        val difference = kotlin.math.abs(luminance(foreground, gamma) - luminance(background, gamma))
        // Equal luminances would divide by zero, so full opacity is returned then. Example:
        // contrast 0.3 over a difference of 0.6 gives alpha 0.5.
        return if (difference == 0.0) 1f else (contrast / difference).coerceIn(0.0, 1.0).toFloat()
    }

    /**
     * Rec. 709 weights over gamma-expanded channels; for a positive gamma the result runs from 0
     * (black) to 1 (white).
     */
    private fun luminance(color: Int, gamma: Double): Double =
        0.2126 * (Color.red(color) / 255.0).pow(gamma) + 0.7152 * (Color.green(color) / 255.0).pow(gamma) +
            0.0722 * (Color.blue(color) / 255.0).pow(gamma)

    /** The colour with its red, green and blue scaled down by fraction (0.15 is 15% darker). */
    @JvmStatic
    fun darken(color: Int, fraction: Double): Int {
        // The clamp keeps each channel within 0 to 255 for any fraction; alpha is kept. Example:
        // 200 at 0.15 gives 170.
        fun scale(channel: Int) = (channel * (1 - fraction)).toInt().coerceIn(0, 255)
        return Color.argb(Color.alpha(color), scale(Color.red(color)), scale(Color.green(color)), scale(Color.blue(color)))
    }
}
