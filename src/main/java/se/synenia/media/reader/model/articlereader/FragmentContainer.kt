/*
 * Groups child fragments under one paragraph index; visiting its text views reaches every child.
 */
package se.synenia.media.reader.model.articlereader

import android.content.Context

/** A fragment that lays out other fragments. */
abstract class FragmentContainer(paragraphIndex: Int, protected val children: List<DocumentFragment>) :
    DocumentFragment(paragraphIndex) {

    /**
     * Visits the text views depth-first, in the children's list order.
     */
    override fun forEachTextView(context: Context, callback: OnTextViewCallback) =
        children.forEach { it.forEachTextView(context, callback) }
}
