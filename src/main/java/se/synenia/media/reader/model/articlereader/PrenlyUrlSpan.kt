/*
 * Link span whose click parses its URL and hands it to openAppOrBrowser on the clicked view's
 * context.
 */
package se.synenia.media.reader.model.articlereader

import android.net.Uri
import android.text.style.URLSpan
import android.view.View

import se.synenia.media.reader.web.openAppOrBrowser

class PrenlyUrlSpan(url: String) : URLSpan(url) {
    override fun onClick(widget: View) {
        widget.context.openAppOrBrowser(Uri.parse(url))
    }
}
