package se.synenia.media.reader.model.articlereader

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.URLSpan
import android.view.ViewGroup
import android.widget.LinearLayout
import se.synenia.media.reader.widget.ReaderTextView

/** A block of text: a headline, a byline, a vignette or a paragraph of the body. */
class FragmentText(paragraphIndex: Int, text: CharSequence, private val kind: Kind) : DocumentFragment(paragraphIndex) {
    /** scale is the text size relative to body text. */
    enum class Kind(val scale: Float, val style: Int) {
        HEADLINE(1.6f, Typeface.BOLD),
        VIGNETTE(0.8f, Typeface.BOLD),
        BYLINE(0.8f, Typeface.ITALIC),
        BODY(1f, Typeface.NORMAL),
    }

    /**
     * A copy, so the link and script spans below can be replaced without changing the caller's
     * text.
     */
    private val text: SpannableString = SpannableString(text)
    private var textView: ReaderTextView? = null

    init {
        // Each flag matches exactly one kind, and BODY sets none of them.
        heading = kind == Kind.HEADLINE
        vignette = kind == Kind.VIGNETTE
        byline = kind == Kind.BYLINE
        // Links open in the app or the browser, and super and subscripts get the reader's sizes.
        this.text.getSpans(0, this.text.length, URLSpan::class.java).forEach {
            // Start and end are read before the span is removed, because a removed span has no
            // position.
            val start = this.text.getSpanStart(it)
            val end = this.text.getSpanEnd(it)
            this.text.removeSpan(it)
            this.text.setSpan(PrenlyUrlSpan(it.url), start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        SuperAndSubScriptStyleAdjuster.adjustSuperAndSubScriptStyle(this.text)
    }

    override fun getView(context: Context): ReaderTextView =
        textView?.takeIf { it.context == context } ?: ReaderTextView(context).also {
            it.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            it.textScale = kind.scale
            it.textStyle = kind.style
            it.text = text
            textView = it
        }

    override fun forEachTextView(context: Context, callback: OnTextViewCallback) =
        callback.onTextView(context, this, 0, getView(context))

    override fun toString() = text.toString()
}
