/*
 * Shrinks superscript and subscript runs in a SpannableString to 0.66 of the text size, in place.
 * Superscript spans stay as they are, and each SubscriptSpan is swapped for a
 * PrenlySubscriptSpannable over the same range.
 */
package se.synenia.media.reader.model.articlereader

import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.SubscriptSpan
import android.text.style.SuperscriptSpan

import androidx.core.text.getSpans

object SuperAndSubScriptStyleAdjuster {
    private fun adjustSubscriptSpanStyle(text: SpannableString, span: SubscriptSpan) {
        // Start and end are read before removeSpan, because a removed span no longer has a
        // position.
        val start = text.getSpanStart(span)
        val end = text.getSpanEnd(span)
        text.removeSpan(span)
        applyRelativeSizeSpan(text, start, end)
        text.setSpan(PrenlySubscriptSpannable(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun adjustSuperScriptSpanStyle(text: SpannableString, span: SuperscriptSpan) {
        applyRelativeSizeSpan(text = text, text.getSpanStart(span), text.getSpanEnd(span))
    }

    private fun applyRelativeSizeSpan(text: SpannableString, start: Int, end: Int) {
        text.setSpan(RelativeSizeSpan(.66f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * getSpans returns arrays, so the loops can remove and add spans while they run.
     */
    fun adjustSuperAndSubScriptStyle(spanned: SpannableString) {
        spanned.getSpans<SuperscriptSpan>(0, spanned.length).forEach {
            adjustSuperScriptSpanStyle(spanned, it)
        }
        spanned.getSpans<SubscriptSpan>(0, spanned.length).forEach {
            adjustSubscriptSpanStyle(spanned, it)
        }
    }
}
