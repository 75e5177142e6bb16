package se.synenia.media.reader.base.ui.contract

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat
import se.synenia.media.reader.base.R

/** The app's fonts, one resource per weight. */
enum class Font(@FontRes private val regular: Int, @FontRes private val bold: Int) {
    LATO(R.font.font_lato_regular, R.font.font_lato_bold);

    /**
     * Every weight other than BOLD uses the regular file. Returns null when the font resource
     * cannot be loaded.
     */
    fun getTypeface(context: Context, weight: FontWeight): Typeface? =
        ResourcesCompat.getFont(context, if (weight == FontWeight.BOLD) bold else regular)

    companion object {
        /** The font of the app's own texts (labels, buttons). */
        @JvmField
        val app = LATO
    }
}
