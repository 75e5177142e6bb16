package se.synenia.media.reader.model

import android.content.res.Resources
import android.graphics.Typeface
import android.util.TypedValue

/**
 * The reader settings in force. lineWidth is the share of the page width the text takes (0.1 to 1),
 * textSizeFactor scales the body text size.
 */
data class ReaderSettingsValues(
    val textSizeFactor: Float,
    val lineSpacing: Float,
    val lineWidth: Float,
    val displayMode: DisplayMode,
    val isTtsEnabled: Boolean,
    val typeface: Typeface?,
) {
    /** Body text size in sp. */
    fun textSize(): Float = BODY_TEXT_SIZE_SP * textSizeFactor

    /** Space between paragraphs in pixels: one line of body text. */
    fun paragraphSpacing(): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize() * lineSpacing, Resources.getSystem().displayMetrics)

    companion object {
        // Base for textSize. Factor 1.5 gives 27 sp. With lineSpacing 1.2, paragraphSpacing is
        // then 32.4 sp, converted to pixels using the system display metrics.
        const val BODY_TEXT_SIZE_SP = 18f
    }
}
