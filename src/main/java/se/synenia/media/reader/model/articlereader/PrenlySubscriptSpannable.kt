/*
 * Subscript span that lowers the glyphs by a third of the font ascent. Ascent is negative, so
 * ascent -30 gives -10, and baselineShift grows by 10. Draw and measure both apply it, so the
 * layout leaves room for the shift.
 */
package se.synenia.media.reader.model.articlereader

import android.text.TextPaint
import android.text.style.SubscriptSpan

class PrenlySubscriptSpannable : SubscriptSpan() {
    private fun getBaseLineShift(textPaint: TextPaint): Int {
        return (textPaint.ascent() / 3).toInt()
    }

    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.baselineShift -= getBaseLineShift(textPaint)
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.baselineShift -= getBaseLineShift(textPaint)
    }
}
