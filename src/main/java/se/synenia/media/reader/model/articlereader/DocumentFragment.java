package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;

import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.reader.Reader;

/**
 * One block of an article as the reader lays it out: a headline, a paragraph, a box. The flags say
 * what kind of text it holds; readable fragments are read aloud.
 */
public abstract class DocumentFragment {
    public boolean heading = false;
    public boolean vignette = false;
    public boolean byline = false;
    public boolean readable = true;

    /**
     * Never changes after construction. Only paragraphIndex is renumbered, for child articles.
     */
    private final int originalParagraphIndex;
    private int paragraphIndex;

    public DocumentFragment() {
        // Without an index, the fragment starts as paragraph 0.
        this(0);
    }

    public DocumentFragment(int paragraphIndex) {
        this.originalParagraphIndex = paragraphIndex;
        this.paragraphIndex = paragraphIndex;
    }

    public int getParagraphIndex() {
        return paragraphIndex;
    }

    /** The index within the page, which differs from the original one in child articles. */
    public void setParagraphIndex(int paragraphIndex) {
        this.paragraphIndex = paragraphIndex;
    }

    public int getOriginalParagraphIndex() {
        return originalParagraphIndex;
    }

    public boolean isHeading() {
        return heading;
    }

    public boolean isVignette() {
        return vignette;
    }

    public boolean isReadable() {
        return readable;
    }

    public abstract View getView(Context context);

    /** Calls back for each text view of the fragment; the base fragment has none. */
    public void forEachTextView(Context context, OnTextViewCallback callback) {
    }

    /** Calls back for each view whose side margins follow the line width: by default the fragment's view. */
    public void forEachMarginView(Context context, OnMarginViewCallback callback) {
        // The single margin view is reported with index 0.
        callback.onView(0, getView(context));
    }

    /** The texts of the fragment's text views, one a line. */
    public CharSequence getConcatenatedText(Context context) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        forEachTextView(context, (c, fragment, index, textView) -> {
            // A newline goes between texts, never before the first. With no text views the result
            // is empty.
            if (text.length() > 0) text.append('\n');
            text.append(textView.getText());
        });
        return text;
    }

    public void applyValues(Context context, ReaderSettingsValues values) {
        applyValues(context, values, null);
    }

    /** Applies the settings to each text view, then hands it to callback when one is given. */
    public void applyValues(Context context, ReaderSettingsValues values, OnTextViewCallback callback) {
        // Each text view gets the settings before callback sees it.
        forEachTextView(context, (c, fragment, index, textView) -> {
            textView.applyValues(values);
            if (callback != null) callback.onTextView(c, fragment, index, textView);
        });
    }

    public void setParagraphSpacing(Context context, int topMargin, int bottomMargin) {
        forEachMarginView(context, (index, view) -> {
            // Views whose layout params carry no margins are left unchanged.
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.topMargin = topMargin;
                params.bottomMargin = bottomMargin;
                // setLayoutParams is called so the changed margins take effect. Changing the
                // params object alone does not request a new layout.
                view.setLayoutParams(params);
            }
        });
    }

    /** Tells the text views their paragraph and the reader that reads them aloud. */
    public void initTextViews(Context context, Reader reader) {
        forEachTextView(context, (c, fragment, index, textView) -> {
            // Uses the current paragraphIndex, so call setParagraphIndex first when renumbering.
            textView.setParagraphIndex(getParagraphIndex());
            textView.setReader(reader);
        });
    }

    /** Removes the read-aloud highlight. */
    public void clearSelection(Context context) {
        // Clears the highlight on every text view of the fragment.
        forEachTextView(context, (c, fragment, index, textView) -> textView.setHighlighted(false));
    }
}
