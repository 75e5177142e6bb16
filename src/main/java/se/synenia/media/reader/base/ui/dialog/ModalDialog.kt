package se.synenia.media.reader.base.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import se.synenia.media.reader.base.ui.contract.Font
import se.synenia.media.reader.base.ui.contract.FontWeight

/** A dialog whose content a subclass builds in createView; shown under its own tag. */
abstract class ModalDialog : DialogFragment() {

    abstract fun createView(inflater: LayoutInflater, container: ViewGroup?): View

    abstract fun getDialogTag(): String

    /**
     * Fonts are set once, on the view createView returns, so views added later keep their own
     * typeface.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        createView(inflater, container).also { setTextViewFontDefault(it) }

    /** Gives every text view under view the app's regular font. */
    open fun setTextViewFontDefault(view: View) {
        if (view is TextView) {
            view.typeface = Font.LATO.getTypeface(view.context, FontWeight.REGULAR)
        } else if (view is ViewGroup) {
            view.children.forEach { setTextViewFontDefault(it) }
        }
    }

    /** Shows html in textView, or hides textView when there is none. */
    fun setTextViewHtmlText(textView: TextView, html: String?) {
        // Trimmed so the trailing newlines that fromHtml leaves after block tags add no blank
        // space.
        textView.text = HtmlCompat.fromHtml(html ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT).trim()
        // Visibility follows the raw string, so html made only of tags still shows an empty view.
        textView.visibility = if (html.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** A link to url with text, or "" without a url. */
    fun wrapUrl(url: String?, text: String?): String = if (url.isNullOrEmpty()) "" else "<a href=\"$url\">$text</a>"

    /**
     * Shown under getDialogTag, so each subclass needs its own tag to be found by tag.
     */
    fun show(activity: FragmentActivity) = show(activity.supportFragmentManager, getDialogTag())
}
