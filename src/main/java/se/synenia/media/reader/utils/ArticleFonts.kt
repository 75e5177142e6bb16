/*
 * Resolves the user's chosen article typeface from a resource array of font ids, using the index
 * stored in Preferences.
 */
package se.synenia.media.reader.utils

import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import se.synenia.media.reader.R
import se.synenia.media.reader.activity.SyneniaReaderApplication

/** The article fonts the reader offers (R.array.article_fonts_id); the user's choice is Preferences' font index. */
object ArticleFonts {
    @JvmStatic
    fun getCurrentTypeface(): Typeface? {
        val context = SyneniaReaderApplication.getContext()
        val ids = context.resources.obtainTypedArray(R.array.article_fonts_id)
        try {
            // A saved index outside the array is clamped; for example, 7 with four fonts gives 3.
            val index = Preferences.getFontIndex().coerceIn(0, ids.length() - 1)
            return ResourcesCompat.getFont(context, ids.getResourceId(index, 0))
        } finally {
            // The typed array is recycled even when getFont throws.
            ids.recycle()
        }
    }
}
