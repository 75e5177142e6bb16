package se.synenia.media.reader.model.articlereader;

import android.content.Context;

import se.synenia.media.reader.widget.ReaderTextView;

/**
 * FragmentText has a single view, so it always reports index 0.
 */
public interface OnTextViewCallback {
    /** index counts the text views of fragment from 0. */
    void onTextView(Context context, DocumentFragment fragment, int index, ReaderTextView textView);
}
